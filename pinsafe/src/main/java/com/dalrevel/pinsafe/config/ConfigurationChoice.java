/*
 * Wraps an XML-config Choice element and keeps a name-to-Option index, the current default and the
 * current selected option in step with the Choice's option array. The registration methods find
 * each name in the array or add it, then reconcile its generated, default and selected attributes
 * so that only one default and one selected option are kept. Any change to these attributes is
 * persisted through ConfigurationStore.saveParametersFile. Reads and writes lock the Choice's
 * monitor, so setChoice must supply a Choice before any method that touches it.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.config.ConfigurationStore.SetResult;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.Choice.Option;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class ConfigurationChoice
{
	private static PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationChoice.class);

	private Choice _choice;
	private Option defaultOption;
	/**
	 * Keyed by option string value; holds only registered options, while the Choice array may also
	 * contain options that were never registered.
	 */
	private Hashtable<String, Option> options;
	/**
	 * Null means nothing is selected yet, so getValue falls back to the default or to a scan of
	 * the array.
	 */
	private Option selectedOption;

	public ConfigurationChoice()
	{
		options = new Hashtable<String, Option>();
		selectedOption = null;
		defaultOption = null;
	}

	public void clearOptions()
	{
		logger.debugEntering();

		Choice choice = getChoice();
		// The array, the index and both cached options are reset together under the monitor, so a
		// reader never sees them disagree.
		synchronized (choice.monitor())
		{
			choice.setOptionArray(new Option[0]);
			options.clear();
			defaultOption = null;
			selectedOption = null;
		}

		logger.debugLeaving();
	}

	protected Choice getChoice()
	{
		return _choice;
	}

	protected Option getDefaultOption()
	{
		return defaultOption;
	}

	public List<Option> getOptionList()
	{
		return getChoice().getOptionList();
	}

	protected Hashtable<String, Option> getOptions()
	{
		return options;
	}

	public String getValue()
	{
		return getValue(true);
	}

	/**
	 * Resolves in order: the selected option, then the default option, then a scan of the array.
	 * With optionsOnly true the scan returns the first option whose value is registered; with
	 * false it returns the first option that has a selected attribute, whatever its value. Returns
	 * null if nothing matches.
	 */
	public String getValue(boolean optionsOnly)
	{
		String value = null;
		logger.debugEntering();

		synchronized (getChoice().monitor())
		{
			if (selectedOption != null)
				value = selectedOption.getStringValue();
			else if (getDefaultOption() == null)
			{
				Choice choice = getChoice();

				for (int i = 0; i < choice.sizeOfOptionArray(); i++)
				{
					Option option = choice.getOptionArray(i);
					String thisValue = option.getStringValue();

					if ((optionsOnly) ? getOptions().containsKey(thisValue) : option.isSetSelected())
					{
						value = thisValue;
						break;
					}
				}
			}
			else
				value = getDefaultOption().getStringValue();
		}

		logger.debugLeaving(value);
		return value;
	}

	public boolean registerOption(String option)
	{
		return registerOption(option, null, false);
	}

	public boolean registerOption(String option, boolean generated)
	{
		return registerOption(option, null, generated);
	}

	public boolean registerOption(String optionName, String optionValue)
	{
		logger.debugEntering(optionName);
		// Every name except "-" is registered as generated.
		boolean retVal = registerOption(optionName, optionValue, !optionName.equals("-"));
		logger.debugLeaving(retVal);
		return retVal;
	}

	/**
	 * Returns false, changing nothing, when the name is already registered.
	 */
	private boolean registerOption(String optionName, String optionValue, boolean generated)
	{
		boolean retVal = false;
		logger.debugEntering(optionName);
		Hashtable options = getOptions();

		if (!options.containsKey(optionName))
		{
			boolean updateFile = false;
			Choice choice = getChoice();
			Option option = null;

			synchronized (choice.monitor())
			{
				// Reuses an option already present in the array with the same value, such as one
				// read from the file, instead of adding a duplicate.
				for (int i = 0; i < choice.sizeOfOptionArray(); i++)
				{
					if (choice.getOptionArray(i).getStringValue().equals(optionName))
					{
						option = choice.getOptionArray(i);
						break;
					}
				}

				if (option == null)
				{
					option = choice.addNewOption();
					option.setStringValue(optionName);
					
					// A display value is stored only when it is non-empty and differs from the
					// name.
					if ((optionValue != null) && (!optionValue.equals("")) && (!optionValue.equals(optionName)))
						option.setDisplayValue(optionValue);
					
					updateFile = true;
				}

				// Makes the generated attribute match the argument: it is set to true or removed.
				if (generated && (!option.isSetGenerated() || !option.getGenerated()))
					option.setGenerated(true);
				else if (!generated && option.isSetGenerated())
					option.unsetGenerated();

				// The first registered option marked default becomes the default; a later one
				// loses the flag and the file is saved.
				if (option.isSetDefault() && option.getDefault())
				{
					if (getDefaultOption() == null)
						setDefaultOption(option);
					else
					{
						option.unsetDefault();
						updateFile = true;
					}
				}

				if (option.isSetSelected())
				{
					// A selected value of "selected" is rewritten to "true". The first "true"
					// claims the selection; any other value, or a second "true", is removed.
					if (option.getSelected().equals("selected"))
						option.setSelected("true");

					if (option.getSelected().equals("true") && (selectedOption == null))
						selectedOption = option;
					else
					{
						option.unsetSelected();
						updateFile = true;
					}
				}

				options.put(optionName, option);
			}

			// The file is saved after the monitor is released.
			if (updateFile)
				ConfigurationStore.saveParametersFile();

			retVal = true;
		}

		logger.debugLeaving(retVal);

		return retVal;
	}

	public boolean registerOptions(List<Option> optionList, boolean generated)
	{
		logger.debugEntering(optionList);

		boolean retVal = true;
		// The old value is captured before clearing because the rebuilt options carry no
		// selection. If it is not among the new names, setValue returns NOT_FOUND and nothing
		// stays selected. A duplicate name makes the result false.
		String oldValue = getValue();

		clearOptions();

		for (Option nextOption : optionList)
			retVal &= registerOption(nextOption.getStringValue(), nextOption.getDisplayValue(), generated);

		if (oldValue != null)
			setValue(oldValue);

		logger.debugLeaving(retVal);
		return retVal;
	}

	public boolean registerOptions(Map<String, String> optionMap)
	{
		logger.debugEntering(optionMap);

		boolean retVal = true;
		String oldValue = getValue();

		clearOptions();

		for (String nextKey : optionMap.keySet())
			retVal &= registerOption(nextKey, optionMap.get(nextKey));

		if (oldValue != null)
			setValue(oldValue);

		logger.debugLeaving(retVal);
		return retVal;
	}

	/**
	 * Does not clear first; it adds to the current options, and any name already registered makes
	 * the result false.
	 */
	public boolean registerOptions(String[] options)
	{
		boolean retVal = true;
		logger.debugEntering(new Object[] { options });

		for (int i = 0; i < options.length; i++)
			retVal &= registerOption(options[i]);

		logger.debugLeaving(retVal);
		return retVal;
	}

	protected void setChoice(Choice choice)
	{
		_choice = choice;
	}

	/**
	 * Returns true for any registered name, even one already default, and saves only if the
	 * default changed.
	 */
	public boolean setDefault(String name)
	{
		boolean retVal = false;
		logger.debugEntering(name);
		Hashtable options = getOptions();

		if (options.containsKey(name))
		{
			boolean updateFile = false;

			synchronized (getChoice().monitor())
			{
				Option option = (Option) options.get(name);
				Option defaultOption = getDefaultOption();

				if (defaultOption != option)
				{
					if ((defaultOption != null) && (defaultOption.isSetDefault()))
						defaultOption.unsetDefault();

					option.setDefault(true);
					setDefaultOption(option);

					updateFile = true;
				}
			}

			if (updateFile)
				ConfigurationStore.saveParametersFile();

			retVal = true;
		}

		logger.debugLeaving(retVal);

		return retVal;
	}

	protected void setDefaultOption(Option option)
	{
		defaultOption = option;
	}

	/**
	 * Without a default, the first option in the array becomes the default, but no default
	 * attribute is written. An empty array makes get(0) throw.
	 */
	public void setValueDefault()
	{
		if (defaultOption == null)
			setDefaultOption(getChoice().getOptionList().get(0));

		if (selectedOption != defaultOption)
		{
			synchronized (getChoice().monitor())
			{
				if (selectedOption != null)
					selectedOption.unsetSelected();

				selectedOption = defaultOption;
				selectedOption.setSelected("true");
			}

			ConfigurationStore.saveParametersFile();
		}
	}

	/**
	 * Only registered values can be selected. Reselecting the current option returns SUCCEEDED
	 * without saving.
	 */
	public SetResult setValue(String value)
	{
		SetResult retVal = SetResult.NOT_FOUND;
		logger.debugEntering();
		Hashtable options = getOptions();

		if (options.containsKey(value))
		{
			boolean updateFile = false;

			synchronized (getChoice().monitor())
			{
				Option option = (Option) options.get(value);

				if (selectedOption != option)
				{
					if (selectedOption != null && selectedOption.isSetSelected())
						selectedOption.unsetSelected();

					option.setSelected("true");

					selectedOption = option;
					updateFile = true;
				}
			}

			if (updateFile)
				ConfigurationStore.saveParametersFile();

			retVal = SetResult.SUCCEEDED;
		}

		logger.debugLeaving(retVal);

		return retVal;
	}

	@Override
	public String toString()
	{
		// Lists registered names only, in Hashtable key order, which is unspecified.
		return getOptions().keySet().toString();
	}

}
