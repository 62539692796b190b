package oracle.oats.common.databank;

import oracle.oats.common.databank.UsageMode.LoopingMode;
import oracle.oats.common.databank.UsageMode.NextMode;
import oracle.oats.common.databank.UsageMode.SelectionMode;
import oracle.oats.common.databank.UsageMode.SourceType;

/**
 * This class defines the unchecked option values for a Usage Mode.
 * 
 */
public abstract class UsageOption
{
	/**
	 * This class defines an unchecked option value of type UsageMode#LoopingMode
	 * for a Usage Mode.
	 */
	public static class LoopingOption extends UsageOption
	{
		/**
		 * Typing the argument here is what guarantees that the cast to LoopingMode below succeeds.
		 */
		public LoopingOption(LoopingMode optionValue)
		{
			super(optionValue);
		}

		public LoopingMode getOptionValue()
		{
			return (LoopingMode) super.getOptionValue();
		}
	};

	/**
	 * This class defines an unchecked option value of type UsageMode#NextMode
	 * for a Usage Mode.
	 */
	public static class NextOption extends UsageOption
	{
		public NextOption(NextMode optionValue)
		{
			super(optionValue);
		}

		public NextMode getOptionValue()
		{
			return (NextMode) super.getOptionValue();
		}
	};

	/**
	 * This class defines an unchecked option value of type Number
	 * for a Usage Mode.
	 */
	public static class NumberOption extends UsageOption
	{
		public NumberOption(Number optionValue)
		{
			super(optionValue);
		}

		public Number getOptionValue()
		{
			return (Number) super.getOptionValue();
		}
	};

	/**
	 * This class defines an unchecked option value of type UsageMode#SelectionMode
	 * for a Usage Mode.
	 */
	public static class SelectionOption extends UsageOption
	{
		public SelectionOption(SelectionMode optionValue)
		{
			super(optionValue);
		}

		public SelectionMode getOptionValue()
		{
			return (SelectionMode) super.getOptionValue();
		}
	};

	/**
	 * This class defines an unchecked option value of type UsageMode#SourceType
	 * for a Usage Mode.
	 */
	public static class SourceTypeOption extends UsageOption
	{
		public SourceTypeOption(SourceType optionValue)
		{
			super(optionValue);
		}

		public SourceType getOptionValue()
		{
			return (SourceType) super.getOptionValue();
		}
	};

	/**
	 * This class defines an unchecked option value of type String
	 * for a Usage Mode.
	 */
	public static class StringOption extends UsageOption
	{
		public StringOption(String optionValue)
		{
			super(optionValue);
		}

		public String getOptionValue()
		{
			return (String) super.getOptionValue();
		}
	};

	/**
	 * Kept as Object and cast back by each subclass. Because every subclass constructor accepts
	 * only its own type, the cast in its getter always matches; a null value is returned as null.
	 */
	private final Object m_optionValue;

	/**
	 * Creates an unchecked option value for a Usage Mode.
	 */
	public UsageOption(Object optionValue)
	{
		m_optionValue = optionValue;
	}

	/**
	 * Protected so that the value is exposed only through a subclass, which widens access to
	 * public and narrows the return type.
	 */
	protected Object getOptionValue()
	{
		return m_optionValue;
	}
}
