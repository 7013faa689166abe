package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.Choice;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * An abstract configuration choice item. Represents a base implementation for
 * configuration choices.
 * 
 */
public abstract class AbstractConfigurationChoice implements
		ConfigurationChoice {

	/* Our choice */
	private Choice _choice;

	/* Our default option */
	private Choice.Option defaultOption;

	/* Mapping table for name to option */
	private Hashtable<String, Choice.Option> options = new Hashtable<String, Choice.Option>();

	/* The current selected option */
	private Choice.Option selectedOption = null;

	public AbstractConfigurationChoice() {
		super();
		defaultOption = null;
	}

	/**
	 * The display value to show in management, if null the value is used.
	 * 
	 * @param _value
	 *            the user visible value of the option
	 * @param display
	 *            the user visible value displayed in management, may be null.
	 */
	@Override
	public boolean addOption(String _value, String display) {
		boolean result = false;
		/*
		 * If there's no supplied display value then generate in management
		 */

		if (display == null) {
			result = registerOption(_value, true);
		} else {
			result = registerOption(_value, display);
		}
		return result;
	}

	/**
	 * Cleans the option hash table and the option list.
	 * 
	 */
	@Override
	public void clearOptions() {
		Choice choice = getChoice();

		synchronized (choice.monitor()) {
			Choice.Option[] x = {};

			choice.setOptionArray(x);
			
			options.clear();
			defaultOption = null;
			selectedOption = null;
		}

	}

	/**
	 * Return a reference to the choice item, we can use this to pick up option
	 * changes.
	 * 
	 * @return The XMLBeans type representing the choice item
	 */
	protected Choice getChoice() {
		return _choice;
	}

	/**
	 * Return the current default option if any
	 * 
	 * @return The current default option, may be null if none set.
	 */
	protected Choice.Option getDefaultOption() {
		return defaultOption;
	}

	/**
	 * @return the list of options of the underlying choice item
	 * @see com.dalrevel.pinsafe.server.config.ConfigurationChoice#getOptionList()
	 */
	@Override
	public List<Choice.Option> getOptionList() {
		return getChoice().getOptionList();
	}

	/**
	 * Return our in memory reference to options. This is also updated when an
	 * option is registered.
	 * 
	 * @return The Hashtable of options, may be empty if no options configured
	 *         yet.
	 */
	@Override
	public Hashtable<String, Choice.Option> getOptions() {
		return options;
	}

	/**
	 * Get the current selected value. Equivalent to calling
	 * <code>getValue(true)</code>.
	 * 
	 * @return The current selected value, or the first entry from the list if
	 *         not set.
	 */
	@Override
	public String getValue() {
		return getValue(true);
	}

	/**
	 * Get the current selected value.
	 * 
	 * @param compatibility
	 *            if true pick the first registered option, otherwise the
	 *            first option marked as selected
	 * @return The current selected value, or the first entry from the list if
	 *         no is currently selected
	 */
	@Override
	public String getValue(boolean compatibility) {
		String value = null;

		synchronized (getChoice().monitor()) {
			/* If there is something selected then return that to the caller */
			if (selectedOption != null) {
				value = selectedOption.getStringValue();
			} else {
				/*
				 * If there's no default then try and pick one out of the config
				 * file otherwise use the value specifically marked as default.
				 */
				if (getDefaultOption() == null) {
					Choice choice = getChoice();

					for (int i = 0; i < choice.sizeOfOptionArray(); i++) {
						Choice.Option o = choice.getOptionArray(i);
						String tmpValue = o.getStringValue();

						if (compatibility ? getOptions().containsKey(tmpValue)
								: o.isSetSelected()) {
							value = tmpValue;
							break;
						}
					}
				} else {
					value = getDefaultOption().getStringValue();
				}
			}
		}

		return value;
	}

	/**
	 * <p>Register the supplied value as an option, if the option has already
	 * been registered no modifications are made. The "generated" indicator will
	 * be false for this registration</p>
	 * 
	 * @param value
	 *            the user visible value
	 * @return true if registered successfully.
	 */
	boolean registerOption(String value) {
		return registerOption(value, null, false);
	}

	/**
	 * Register the supplied value as an option, if the option has already been
	 * registered then no modifications are made to the value
	 * 
	 * @param value
	 *            the user visible option value
	 * @param generated
	 *            whether the option was automatically generated or not
	 * @return true
	 *             if the option was registered
	 */
	@Override
	public boolean registerOption(String value, boolean generated) {
		return registerOption(value, null, generated);
	}

	private boolean registerOption(String _value, String display) {
		/*
		 * The "-" entry is never marked as generated, every other entry is.
		 */
		return registerOption(_value, display, _value.equals("-") ? false
				: true);
	}

	private boolean registerOption(String _value, String display,
			boolean generated) {
		boolean result = false;
		String value = _value;

		Hashtable<String, Choice.Option> options = getOptions();

		/*
		 * If we can't find the value then register it and add to config,
		 * otherwise do nothing
		 */
		if (!options.containsKey(value)) {
			boolean save = false;

			Choice.Option option = null;
			Choice choice = getChoice();

			synchronized (choice.monitor()) {
				/*
				 * If the value was not found in our in memory list then look in
				 * the configuration file and register a new option if not
				 * found.
				 */
				for (int i = 0; i < choice.sizeOfOptionArray(); i++) {
					if (choice.getOptionArray(i).getStringValue().equals(value)) {
						option = choice.getOptionArray(i);
						break;
					}
				}

				if (option == null) {
					option = choice.addNewOption();

					option.setStringValue(_value);

					if (display != null && !display.equals("")
							&& !display.equals(value)) {
						option.setDisplayValue(display);
					}

					save = true;
				}

				/*
				 * If the generated flag is set but the config is clear then
				 * update
				 */
				if (generated && (!option.isSetGenerated() || !option.getGenerated())) {
					option.setGenerated(true);
				}

				/*
				 * If the generated flag was clear but it is present on the
				 * object then remove it.
				 */
				else if (!generated && option.isSetGenerated()) {
					option.unsetGenerated();
				}

				/* Take note of the default if it has not been set */
				if (option.isSetDefault() && option.getDefault()) {
					if (getDefaultOption() == null) {
						setDefaultOption(option);
					} else {
						option.unsetDefault();
						save = true;
					}
				}

				/* Take note of the current selected option */
				if (option.isSetSelected()) {
					/* Convert the old "selected" syntax */
					if (option.getSelected().equals("selected")) {
						option.setSelected("true");
					}

					if (option.getSelected().equals("true")
							&& selectedOption == null) {
						selectedOption = option;
					} else {
						option.unsetSelected();
						save = true;
					}
				}

				/* Now register the value in the hash table */
				options.put(value, option);
			}
			if (save) {
				ConfigurationStore.save();
			}

			result = true;
		}

		return result;
	}

	/**
	 * Register a list of values as acceptable options for the choice item with
	 * the given generated parameter for all list entries.
	 * 
	 * @param values
	 *            a list of options to add.
	 * @param generated
	 *            whether the option was automatically generated or not
	 * @return If any of the options were registered false.
	 */
	@Override
	public boolean registerOptions(List<Choice.Option> values, boolean generated) {
		boolean result = true;

		String oldValue = getValue();

		this.clearOptions();

		for (Choice.Option option : values) {
			result &= registerOption(option.getStringValue(),
					option.getDisplayValue(), generated);
		}

		if (oldValue != null) {
			this.setValue(oldValue);
		}

		return result;
	}

	/**
	 * Register a map of values as acceptable options for the choice item. The
	 * map keys are the option values and the map values their display values.
	 * 
	 * @param values
	 *            Map of options to add.
	 * @return If any of the options were registered value to the choice item
	 *         false.
	 */
	@Override
	public boolean registerOptions(Map<String, String> values) {
		boolean result = true;

		String oldValue = getValue();

		this.clearOptions();

		for (Map.Entry<String, String> value : values.entrySet()) {
			result &= registerOption(value.getKey(), value.getValue());
		}

		if (oldValue != null) {
			this.setValue(oldValue);
		}

		return result;
	}

	/**
	 * Register a list of values as acceptable options for the choice item with
	 * the given length. The underlying method used to register a list of values
	 * supplies no display so this field is automatically generated in
	 * management.
	 * 
	 * @param values
	 *            List of options to add.
	 * @return If any of the options were registered value to the choice item
	 *         false.
	 */
	@Override
	public boolean registerOptions(String[] values) {
		boolean result = true;

		for (int i = 0; i < values.length; i++) {
			result &= registerOption(values[i]);
		}

		return result;
	}

	/**
	 * <p>
	 * Remove the named option from the config file and from memory.
	 * </p>
	 * 
	 * @param _name
	 *            The user visible name of the option, this is also the key used
	 *            in the Hashtable
	 * @return true if the option was removed, false otherwise.
	 */
	@Override
	public boolean removeOption(String _name) {
		boolean result = false;

		if (options.containsKey(_name)) {
			synchronized (_choice.monitor()) {
				Choice choice = getChoice();

				synchronized (choice.monitor()) {
					for (int i = 0; i < choice.sizeOfOptionArray(); i++) {
						Choice.Option option = choice.getOptionArray(i);

						if (option.getStringValue().equals(_name)) {
							if (option.isSetSelected()) {
								selectedOption = null;
							}
							if (option == defaultOption) {
								setDefaultOption(null);
							}
								
							choice.removeOption(i);

							options.remove(_name);
							result = true;

							break;
						}
					}
				}
			}
			if (result) {
				ConfigurationStore.save();
			}
		}

		return result;
	}

	/**
	 * Rename a choice item option. This may result in a save being done.
	 * 
	 * @param oldName
	 *            The internal system name of the option to be renamed.
	 * @param newName
	 *            The new internal system name of the option.
	 * @param displayName
	 *            The optional new default displayName of the option.
	 * 
	 * @return true If the operation succeeded
	 */
	@Override
	public boolean renameOption(String oldName, String newName, String displayName) {
		boolean result = false;

		/* Try and remove the old name */
		if (options.containsKey(oldName)) {
			Choice choice = getChoice();

			synchronized (choice.monitor()) {
				for (int i = 0; i < choice.sizeOfOptionArray(); i++) {
					Choice.Option option = choice.getOptionArray(i);

					if (option.getStringValue().equals(oldName)) {
						option.setStringValue(newName);
						
						/* If we were passed a new display name then set that and clear
						 * the generated flag, otherwise mark a non-generated option as
						 * generated and display the new name.
						 */
						if (displayName != null) {
							option.setGenerated(false);
							option.setDisplayValue(displayName);
						} else {
							if (!option.getGenerated()) {
								option.setGenerated(true);
								option.setDisplayValue(newName);
							}
						}

						options.remove(oldName);
						options.put(newName, option);
						result = true;

						break;
					}
				}
			}
			if (result) {
				ConfigurationStore.save();
			}
		}

		return result;
	}

	/**
	 * Sets the choice element within the configuration group to use.
	 * 
	 * @param choice
	 */
	protected void setChoice(Choice choice) {
		_choice = choice;
	}

	/**
	 * Set this option as the default option. This may make changes the
	 * configuration file.
	 * 
	 * @param _value
	 *            The name of the option to set default to, the name should
	 *            exist in the internal hash table
	 * @return true If the option has been set as default
	 */
	@Override
	public boolean setDefault(String _value) {
		boolean result = false;
		String value = _value;
		Hashtable<String, Choice.Option> options = getOptions();

		if (options.containsKey(value)) {
			boolean save = false;

			synchronized (getChoice().monitor()) {
				Choice.Option option = options.get(value);

				Choice.Option defaultOption = getDefaultOption();

				/*
				 * If the currently set default isn't this value then unset the
				 * current default and set this value
				 */
				if (defaultOption != option) {
					if (defaultOption != null && defaultOption.isSetDefault()) {
						defaultOption.unsetDefault();
					}

					option.setDefault(true);
					setDefaultOption(option);

					save = true;
				}
			}

			if (save) {
				ConfigurationStore.save();
			}

			result = true;
		}

		return result;
	}

	/**
	 * Set the internal default option
	 * 
	 * @param value
	 *            an Option object representing the default option.
	 */
	private void setDefaultOption(Choice.Option value) {
		defaultOption = value;
	}

	/**
	 * Select the given value from the list of possibilities and set this to be
	 * selected so we return this value when next asked.
	 * 
	 * @param _value
	 *            The name of the value to select
	 * 
	 * @return A ConfigurationSetResult indicating success or failure
	 */
	@Override
	public ConfigurationSetResult setValue(String _value) {
		ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
		String value = _value;
		Hashtable<String, Choice.Option> options = getOptions();

		if (options.containsKey(value)) {
			boolean save = false;

			synchronized (getChoice().monitor()) {
				Choice.Option option = options.get(value);

				/*
				 * If we aren't setting the same value then deselect the current
				 * selected option, and set this as the new selected value.
				 */
				if (selectedOption != option) {
					if (selectedOption != null && selectedOption.isSetSelected()) {
						selectedOption.unsetSelected();
					}

					option.setSelected("true");
					selectedOption = option;

					save = true;
				}
			}

			if (save) { 
				ConfigurationStore.save();
			}
			
			result = ConfigurationSetResult.SUCCEEDED;
		}

		return result;
	}

	/**
	 * Set the current selected value to whatever is the default value. If there
	 * isn't a default then set the first listed value to be selected.
	 */
	@Override
	public void setValueDefault() {
		/* Always ensure that there is a default option set */
		if (defaultOption == null) {
			setDefaultOption(getChoice().getOptionList().get(0));
		}

		/* If the selected option isn't default the reselect */
		if (selectedOption != defaultOption) {
			synchronized (getChoice().monitor()) {
				if (selectedOption != null) {
					selectedOption.unsetSelected();
				}
	
				selectedOption = defaultOption;
				selectedOption.setSelected("true");
			}
			ConfigurationStore.save();
		}
	}

	/**
	 * A string containing the list of options
	 * 
	 * @return a String representation of all options.
	 */
	@Override
	public String toString() {
		return getOptions().keySet().toString();
	}
}
