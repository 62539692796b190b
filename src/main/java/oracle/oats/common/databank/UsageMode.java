package oracle.oats.common.databank;

import java.io.Serializable;

/**
 * This class provides a wrapper for a datasource's record management mode.
 * <p>
 * The selection modes are defined in this class.
 * 
 */
public final class UsageMode implements Serializable
{
	/**
	 * Kept fixed so that serialized usage modes stay readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The values this parameter supports.
	 * 
	 * @see #setNextMode(NextMode)
	 */
	public static enum NextMode
	{
		/** Advance the record by script request. */
		EXPLICIT,
		/** Advance the record on each occurrence of a databank variable. */
		ON_VARIABLE,
		/** Advance the record on each iteration. */
		ON_ITERATION,
		/** Keep the same record. */
		KEEP_FIRST_RECORD
	}

	/**
	 * The values this parameter supports.
	 * 
	 * @see #setSelectionMode(SelectionMode)
	 */
	public static enum SelectionMode
	{
		/** Load records sequentially. */
		SEQUENTIAL,
		/** Load a random record. */
		RANDOM,
		/** Load next record from a shuffled order. */
		RANDOM_UNIQUE
	}

	/**
	 * The values this parameter supports.
	 * 
	 * @see #setLoopingMode(LoopingMode)
	 */
	public static enum LoopingMode
	{
		/** Loop continuously through the records. */
		LOOP_FOREVER,
		/** Return the last record when the records are exhausted. */
		SAME_RECORD,
		/** Stop script execution when all records are exhausted. */
		STOP_USER
	}

	/**
	 * The values this parameter supports.
	 * 
	 * @see #setSourceType(SourceType)
	 */
	public static enum SourceType
	{
		/** Data source is a file. */
		FILE,
		/** Data source is from database. */
		DATABASE
	}

	/** a mode of advancing records */
	public NextMode nextMode;
	/** a mode of selection */
	public SelectionMode selectionMode;
	/** The seed value for the randomizing algorithm */
	public long randomSeedValue;
	/** a mode of looping */
	public LoopingMode loopingMode;
	/** a type of data source this object wraps */
	public SourceType sourceType;
	/** a (base 1) start record */
	public int startRecord = 1;
	/** is the range being used? */
	public boolean m_useRange = false;
	/** if the range is being used then this is the low value */
	public int m_rangeMin = 1;
	/** if the range is being used then this is the high value */
	public int m_rangeMax = Integer.MAX_VALUE;
	/** The name of the databank variable to advance on */
	public String advanceBy;
	/** true if all users share one cursor, false if each user has its own */
	public boolean sharedCursor = true;
	
	/** the definition for the default value of the next mode. */
	public static final NextMode DefaultNextMode = NextMode.EXPLICIT;
	/** the definition for the default value of the selection mode. */
	public static final SelectionMode DefaultSelectionMode = SelectionMode.SEQUENTIAL;
	/** the definition for the default value of the looping mode. */
	public static final LoopingMode DefaultLoopingMode = LoopingMode.LOOP_FOREVER;

	/**
	 * Creates an instance of Usage Mode that points to a File data source.
	 */
	public UsageMode()
	{
		// With no argument the source type is FILE.
		this(SourceType.FILE);
	}

	/**
	 * Creates an instance of Usage Mode that points to a user-specified data source.
	 * 
	 * @param source the type of data source that is being managed
	 */
	public UsageMode(SourceType source)
	{
		sourceType = source;
		loopingMode = DefaultLoopingMode;
		selectionMode = DefaultSelectionMode;
		nextMode = DefaultNextMode;
		// Starts at 0 and stays there until setSeed is called with a non-sequential selection
		// mode.
		randomSeedValue = 0;
	}

	/**
	 * Set a new seed value to one used by the randomizing algorithm.
	 * Ignored when the selection mode is sequential.
	 * 
	 * @param seed new value to seed the randomizing algorithm with
	 */
	public void setSeed(long seed)
	{
		// The seed is dropped while the mode is SEQUENTIAL, so setSelectionMode must be called
		// before setSeed. In the other order the earlier seed stays. Assigning the public field
		// directly bypasses this check.
		if (selectionMode == SelectionMode.SEQUENTIAL) return;
		randomSeedValue = seed;
	}

	/**
	 * Retrieve the existing value to seed the randomizing algorithm.
	 * 
	 * @return a value used by a randomizing algorithm.
	 */
	public long getSeed()
	{
		return randomSeedValue;
	}

	/**
	 * Create a private cursor for each VirtualUser.
	 * 
	 * @see #getKeepIndividualCursors
	 * @param keepIndividual create a private cursor for the databank associated with this Usage Mode
	 */
	public void setKeepIndividualCursors(boolean keepIndividual)
	{
		// Stored inverted: keepIndividual true means sharedCursor false. The getter negates again,
		// so both sides agree.
		sharedCursor = !keepIndividual;
	}

	/**
	 * Retrieve the value defining if individual cursors are kept for each virtual user.
	 * 
	 * @see #setKeepIndividualCursors
	 * @return true if individual cursors are kept, false otherwise
	 */
	public boolean getKeepIndividualCursors()
	{
		return !sharedCursor;
	}

	/**
	 * Get the current selection mode
	 * 
	 * @see #setSelectionMode(SelectionMode)
	 * @return the selection mode being used
	 */
	public SelectionMode getSelectionMode()
	{
		return selectionMode;
	}

	/**
	 * Set the selection mode
	 * 
	 * @see #getSelectionMode
	 * @param newSelectionMode the selection mode to set
	 */
	public void setSelectionMode( SelectionMode newSelectionMode)
	{
		selectionMode = newSelectionMode;
	}

	/**
	 * Get the current next mode
	 * 
	 * @see #setNextMode(NextMode)
	 * @return the next mode being used
	 */
	public NextMode getNextMode()
	{
		return nextMode;
	}

	/**
	 * Set the next mode
	 * 
	 * @see #getNextMode
	 * @param newNextMode the next mode to set
	 */
	public void setNextMode(NextMode newNextMode)
	{
		nextMode = newNextMode;
	}

	/**
	 * Get the current looping mode
	 * 
	 * @see #setLoopingMode(LoopingMode)
	 * @return the looping mode being used
	 */
	public LoopingMode getLoopingMode()
	{
		return loopingMode;
	}

	/**
	 * Set the looping mode
	 * 
	 * @see #getLoopingMode
	 * @param newLoopingMode the looping mode to set
	 */
	public void setLoopingMode(LoopingMode newLoopingMode)
	{
		loopingMode = newLoopingMode;
	}

	/**
	 * Get the source type this object represents
	 * 
	 * @see #setSourceType(SourceType)
	 * @return the source type that this is being used for
	 */
	public SourceType getSourceType()
	{
		return sourceType;
	}

	/**
	 * Set the source type
	 * 
	 * @see #getSourceType()
	 * @param newSourceType the source type to set
	 */
	public void setSourceType(SourceType newSourceType)
	{
		sourceType = newSourceType;
	}

	/**
	 * Get the starting record.
	 * The starting record is a base 1 index of the first record to hand out.
	 * 
	 * @see #setStartRecord(int)
	 * @return the start record value
	 */
	public int getStartRecord()
	{
		return startRecord;
	}

	/**
	 * Set the starting record offset.
	 * 
	 * @see #getStartRecord()
	 * @param newRecord starting record offset to be used
	 */
	public void setStartRecord(int newRecord)
	{
		// Stored without checks; callers supply a base 1 value.
		startRecord = newRecord;
	}

	/**
	 * Return if a restricted range is being used.
	 * 
	 * @see #getRangeMinimum()
	 * @see #getRangeMaximum()
	 * @return true if a range is specified
	 */
	public boolean getUseRange()
	{
		return m_useRange;
	}

	/**
	 * Set whether or not a restricted range is being used.
	 * 
	 * @see #getUseRange()
	 * @param useRange true if a range should be used
	 */
	public void setUseRange( boolean useRange )
	{
		m_useRange = useRange;
	}

	/**
	 * Get the minimum range of interest.
	 * 
	 * @see #setRangeMinimum(int)
	 * @return the base 1 index of the first record
	 */
	public int getRangeMinimum()
	{
		return m_rangeMin;
	}

	/**
	 * Set the minimum value for an acceptable range.
	 * 
	 * @see #getRangeMinimum()
	 * @param newRangeMin the first record in the acceptable range
	 */
	public void setRangeMinimum( int newRangeMin )
	{
		// No check against the maximum is made here or in setRangeMaximum. The defaults 1 and
		// Integer.MAX_VALUE leave the range unbounded.
		m_rangeMin = newRangeMin;
	}

	/**
	 * Get the maximum range of interest.
	 * 
	 * @see #setRangeMaximum(int)
	 * @return the base 1 index of the last record
	 */
	public int getRangeMaximum()
	{
		return m_rangeMax;
	}

	/**
	 * Set the maximum value for an acceptable range.
	 * 
	 * @see #getRangeMaximum()
	 * @param newRangeMax the last record in the acceptable range
	 */
	public void setRangeMaximum( int newRangeMax )
	{
		m_rangeMax = newRangeMax;
	}

	/**
	 * Get the name of the variable to advance records on.
	 * 
	 * @see #setAdvanceBy(String)
	 * @return the advance by variable name
	 */
	public String getAdvanceBy()
	{
		return advanceBy;
	}

	/**
	 * Set the name of the variable to advance records on.
	 * 
	 * @see #getAdvanceBy()
	 * @param newAdvanceBy for advancing the databank record on 
	 */
	public void setAdvanceBy( String newAdvanceBy)
	{
		advanceBy = newAdvanceBy;
	}
	
	/**
	 * Returns a String representation of this object
	 * 
	 * @return a string representation of this usage mode object.
	 */
	public String toString()
	{
		// With the defaults this reads "Advance record: by script request, Select record:
		// sequentially, Out of records: loop continuously, Start record: 1, Seed value=0".
		StringBuilder sb = new StringBuilder("Advance record: " + nextModeAsString());
		sb.append(", " + "Select record: " + selectionModeAsString());
		sb.append(", " + "Out of records: " + loopingModeAsString());
		sb.append(", " + "Start record: " + startRecord );
		// The bounds are printed only while the range is in use, though they are kept either way.
		if ( m_useRange )
		{
			sb.append(", "  + "Range min=" + m_rangeMin  + ", " + "Range max=" + m_rangeMax);			
		}
		sb.append(", "  + "Seed value=" + randomSeedValue);
		// Only a per-user cursor is mentioned; the shared default adds nothing.
		if ( sharedCursor == false )
			sb.append(", "  + "each User has its own cursor");
		return sb.toString();
	}

	/**
	 * Used for String representation of the selection mode.
	 * @return a descriptive String
	 */
	private Object selectionModeAsString()
	{
		// The mode must be non-null, since switching on a null enum throws NullPointerException.
		// The same holds for the next and looping modes below.
		switch (selectionMode)
		{
		case RANDOM_UNIQUE:
			return "sequentially from shuffled";
		case RANDOM:
			return "randomly";
		case SEQUENTIAL:
			return "sequentially";
		}
		// Reached only by a constant that has no case above.
		return "";
	}

	/**
	 * Used for String representation of the next mode
	 * @return a descriptive String
	 */
	private String nextModeAsString()
	{
		switch (nextMode)
		{
		case EXPLICIT:
			return "by script request";
		case KEEP_FIRST_RECORD:
			return "the same record";
		case ON_ITERATION:
			return "on each iteration";
		case ON_VARIABLE:
			// A null or empty variable name falls back to the generic wording.
			if ( advanceBy != null && advanceBy.length() != 0 )
				return "on each occurence of databank variable \"" + advanceBy + "\"";
			return "on each occurence of this databank variable";
		}
		return "";
	}

	/**
	 * Used for String representation of the looping mode
	 * @return a descriptive String
	 */
	private String loopingModeAsString()
	{
		switch (loopingMode)
		{
		case LOOP_FOREVER:
			return "loop continuously";
		case SAME_RECORD:
			return "return last record";
		case STOP_USER:
			return "stop script execution";
		}
		return "";
	}
}
