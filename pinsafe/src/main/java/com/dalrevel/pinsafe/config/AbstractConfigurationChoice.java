/*
 * Mirrors the options of a backing Choice in a Hashtable keyed by string value, and tracks one
 * default and one selected option in fields. setChoice must be called first, because nearly every
 * method dereferences getChoice(). Changes to the Choice and to the tracked options happen inside
 * synchronized blocks on choice.monitor(). Changes that alter the Choice are written out through
 * ConfigurationStore.saveParametersFile(), outside the lock. The bulk registerOptions variants
 * that take a list or map clear everything, re-register, then restore the earlier value.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.Choice;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractConfigurationChoice
	implements
		ConfigurationChoice {

	private Choice _choice;
	private Choice.Option defaultOption;
	private static PINsafeLogger logger = PINsafeLogger
			.getLogger(AbstractConfigurationChoice.class);
	/**
	 * Filled only by registerOption. It is the set that setValue, setDefault and getValue(true)
	 * test membership against.
	 */
	private Hashtable<String, Choice.Option> options = new Hashtable<String, Choice.Option>();

	private Choice.Option selectedOption = null;

	public AbstractConfigurationChoice() {
		defaultOption = null;
	}

	/**
	 * Empties the Choice and the local state but does not save the parameters file.
	 */
	public void clearOptions() {
		logger.debugEntering();

		Choice concreteChoice = getChoice();
		synchronized (concreteChoice.monitor()) {
			concreteChoice.setOptionArray(new Choice.Option[]{});

			options.clear();
			setDefaultOption(null);
			selectedOption = null;
		}
		logger.debugLeaving();
	}

	protected Choice getChoice() {
		return _choice;
	}

	protected Choice.Option getDefaultOption() {
		return defaultOption;
	}

	public List<Choice.Option> getOptionList() {
		return getChoice().getOptionList();
	}

	public Hashtable<String, Choice.Option> getOptions() {
		return options;
	}

	public String getValue() {

		return getValue(true);
	}

	/**
	 * Picks the selected option first, then the default option. Failing both, it picks the first
	 * array option that is registered (checkOptions) or has a selected attribute. Example: array
	 * [a, b], only "b" registered, nothing selected or default, so the result is "b". It returns
	 * null when nothing matches.
	 */
	public String getValue(boolean checkOptions) {

		String result = null;

		logger.debugEntering();

		Choice concreteChoice = getChoice();

		synchronized (concreteChoice.monitor()) {

			if (selectedOption != null) {

				result = selectedOption.getStringValue();

			} else {
				if (getDefaultOption() == null) {
					for (int i = 0; i < concreteChoice.sizeOfOptionArray(); i++) {
						Choice.Option option = concreteChoice.getOptionArray(i);
						String value = option.getStringValue();
						boolean selected = false;
						if (checkOptions) {
							selected = getOptions()
								.containsKey(value);
						} else {
							// Only tests that the attribute is present; its value is not read.
							selected = option
									.isSetSelected();
						}
						if (selected) {
							result = value;
							break;
						}
					}
				} else {
					result = getDefaultOption().getStringValue();
				}
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	boolean registerOption(String value) {
		return registerOption(value, null, false);
	}

	public boolean registerOption(String value, boolean generate) {
		return registerOption(value, null, generate);
	}

	private boolean registerOption(String value, String displayValue) {

		logger.debugEntering(value);

		// Every value except "-" is marked generated.
		boolean result = registerOption(value, displayValue, !value.equals("-"));

		logger.debugLeaving(result);
		return result;

	}

	/**
	 * Returns false without changes when the value is already registered. Otherwise it reuses an
	 * array option with the same string value or appends a new one. Saving happens only when an
	 * option was appended or a default or selected flag was stripped.
	 */
	private boolean registerOption(String value, String displayValue,
			boolean generate) {

		boolean result = false;
		logger.debugEntering(value);

		Hashtable<String, Choice.Option> options = getOptions();
		if (!options.containsKey(value)) {

			boolean reComposeOptions = false;

			Choice.Option newValue = null;
			Choice concreteChoice = getChoice();

			synchronized (concreteChoice.monitor()) {

				for (int i = 0; i < concreteChoice.sizeOfOptionArray(); i++) {
					if (concreteChoice.getOptionArray(i).getStringValue()
							.equals(value)) {

						newValue = concreteChoice.getOptionArray(i);
						break;
					}
				}

				if (newValue == null) {

					newValue = concreteChoice.addNewOption();

					newValue.setStringValue(value);

					// Display value is stored only when non-empty and different from the value
					// itself.
					if (displayValue != null && !displayValue.equals("")
							&& !displayValue.equals(value)) {
						newValue.setDisplayValue(displayValue);
					}

					reComposeOptions = true;
				}

				// With generate false the generated attribute is removed; with true it is set
				// unless it is already true.
				if (!generate
						&& (newValue.isSetGenerated())) {
					newValue.unsetGenerated();
				} else if (generate
						&& (!newValue.isSetGenerated() || !newValue
								.getGenerated())) {
					newValue
							.setGenerated(true);
				}

				// The first default-flagged option registered wins; later ones lose the flag.
				if (newValue.isSetDefault() && newValue.getDefault()) {

					if (getDefaultOption() == null) {
						setDefaultOption(newValue);
					} else {

						newValue.unsetDefault();
						reComposeOptions = true;
					}

				}

				if (newValue.isSetSelected()) {
					
					// Normalises the value "selected" to "true" before the check below.
					if (newValue.getSelected().equals("selected"))
						newValue.setSelected("true");

					// An option stays selected only if its value is "true" and no option is
					// selected yet; all others are unselected.
					if (!(newValue.getSelected()
							.equals("true"))
							|| (selectedOption != null)) {

						newValue
								.unsetSelected();
						reComposeOptions = true;

					} else {

						selectedOption = newValue;
					}

				}

				options.put(value, newValue);

			}

			if (reComposeOptions) {
				ConfigurationStore.saveParametersFile();
			}
			result = true;

		}
		logger.debugLeaving(result);
		return result;
	}

	public boolean registerOptions(List<Choice.Option> newOptions,
			boolean generate) {
		boolean result = true;
		logger.debugEntering(newOptions);
		
		// Read before clearOptions, which drops the selection and the default.
		String currentSelected = getValue();
		
		clearOptions();

		for (Iterator<Choice.Option> iterator = newOptions.iterator(); iterator
				.hasNext();) {
			
			Choice.Option option = (Choice.Option) iterator.next();

			// Returns false on a value repeated within the list, since the registry was just
			// cleared.
			if (!registerOption(option.getStringValue(), option.getDisplayValue(), generate)) {
				result = false; // option already exists.
			}

		}

		if (currentSelected != null){
			// If the old value is not among the new options, setValue returns NOT_FOUND and
			// nothing stays selected.
			setValue(currentSelected);
		}
		logger.debugLeaving(result);

		return result;
	}
	
	public boolean registerOptions(Map<String, String> options) {
		
		boolean result = true;
		logger.debugEntering(options);
		
		String currentSelected = getValue();
		
		clearOptions();
		
		for (Iterator< ? > iterator = options.entrySet().iterator(); iterator
				.hasNext();) {

			// Keys are option values, map values are display values; generate is derived from the
			// key not being "-".
			Map.Entry<String, String> entry = (Map.Entry<String,String>) iterator.next();

			if (!registerOption(entry.getKey(), entry.getValue())) {
				result = false; // option already exists.
			}
			
		}
		
		if (currentSelected != null){
			setValue(currentSelected);
		}
		logger.debugLeaving(result);

		return result;
		
	}

	/**
	 * Does not clear first, and stops at the first value already registered. Example:
	 * ["a","b","a","c"] registers a and b, fails on the second "a", and never reaches "c".
	 */
	public boolean registerOptions(String[] newOptions) {
		boolean result = true;
		logger.debugEntering(new Object[]{newOptions});

		for (int i = 0; result && i < newOptions.length; i++) {

			if (!registerOption(newOptions[i])) {
				result = false; // option already exists.
			}
		}
		logger.debugLeaving(result);

		return result;
	}

	protected void setChoice(Choice choice) {
		_choice = choice;
	}

	/**
	 * Returns true for any registered name, even if it is already the default; it saves only when
	 * the default changes.
	 */
	public boolean setDefault(String name) {

		boolean result = false;

		logger.debugEntering(name);
		Hashtable<String, Choice.Option> options = getOptions();
		if (options.containsKey(name)) {

			boolean reComposeOptions = false;

			Choice concreteChoice = getChoice();
			synchronized (concreteChoice.monitor()) {

				Choice.Option newDefault = options.get(name);
				Choice.Option oldDefault = getDefaultOption();

				if (oldDefault != newDefault) {

					if (oldDefault != null && oldDefault.isSetDefault()) {
						oldDefault.unsetDefault();
					}

					reComposeOptions = true;

					newDefault.setDefault(true);
					setDefaultOption(newDefault);

				}
			}

			if (reComposeOptions) {
				ConfigurationStore.saveParametersFile();
			}

			result = true;
		}
		logger.debugLeaving(result);
		return result;
	}

	private void setDefaultOption(Choice.Option defaultOption) {
		this.defaultOption = defaultOption;
	}

	public void setValueDefault() {

		if (defaultOption == null) {
			Choice concreteChoice = getChoice();
			// With no default, the first option in the Choice becomes the default without its
			// default attribute being set; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			setDefaultOption(concreteChoice.getOptionList().get(0));
		}
		if (selectedOption != defaultOption) {

			synchronized (getChoice().monitor()) {

				if (selectedOption != null) {

					selectedOption.unsetSelected();

				}
				selectedOption = defaultOption;
				selectedOption.setSelected("true");

			}

			ConfigurationStore.saveParametersFile();
		}
	}

	/**
	 * Returns SUCCEEDED for any registered value, even one already selected; it saves only when
	 * the selection changes.
	 */
	public ConfigurationSetResult setValue(String value) {

		ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;

		logger.debugEntering();

		Hashtable<String, Choice.Option> options = getOptions();
		if (options.containsKey(value)) {

			boolean reComposeOptions = false;

			Choice concreteChoice = getChoice();
			synchronized (concreteChoice.monitor()) {

				Choice.Option newOption = options.get(value);

				if (selectedOption != newOption) {

					if (selectedOption != null
							&& selectedOption.isSetSelected()) {

						selectedOption.unsetSelected();

					}

					reComposeOptions = true;

					newOption.setSelected("true");

					selectedOption = newOption;

				}
			}

			if (reComposeOptions) {
				ConfigurationStore.saveParametersFile();
			}

			result = ConfigurationSetResult.SUCCEEDED;
		}

		logger.debugLeaving(result);
		return result;
	}

	@Override
	public String toString() {
		return getOptions().keySet().toString();
	}

}
