package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An abstract class for Map-Reduce processes, allowing to mock up Map-Reduce
 * in a single process context.
 * 
 * - The map and reduce phases operate on lists of strings.
 * 
 * - Keys are extracted from strings, typically from the first tab separated field
 * 
 * - A custom comparator can be registered to do the sorting during the shuffle
 *
 */
public abstract class AbstractMRSimulator 
{
	// the separator between the key and the value in every record
	public static final String RECORD_FIELD_SEPARATOR = "\t";
	protected static final String KEY_FIELD_SEP_REGEX = "_\\+_";
	protected static final String KEY_FIELD_SEP = "_+_";
	
    /** a user-specified comparator for the values to be sorted **/
    protected Comparator<String> sortComparator = null;
   
    /** instance variable to count the number of map-reduce cyles */
    protected int nbCycles = 0;
    
    public Comparator<String> getSortComparator()
	{
		return sortComparator;
	}

	public void setSortComparator(Comparator<String> sortComparator)
	{
		this.sortComparator = sortComparator;
	}
    
	/**
	 * Builds the input records.
	 * The default implementation returns an empty list; subclasses build
	 * the input records using whatever approach suits them.
	 * 
	 */
    public List<String> buildInputRecords()
    {
        List<String> inputRecords = new ArrayList<String>();
    	return inputRecords;
    }

    
    /**
     * This method processes input records and writes output records.
     * 
     * This default implementation does nothing, just copies input to output.
     * Any subclass implementation must be overriding this method.
     * 
     * @param inputRecords a list of strings corresponding to the input records
     * @return the output records
     */
    public List<String> map(List<String> inputRecords)
    {
        List<String> output = new ArrayList<String>(inputRecords);
    	return output;
    }
    
    /**
     * Shuffles and reduces records.
     * 
     * @param outputFromMap the output of the map phase
     * @return the output of the reduce phase
     */
    public List<String> shuffleAndReduce(List<String> outputFromMap)
    {
    	List<String> outputRecords = new ArrayList<String>();
    	
		// check whether we have to sort with a special comparator
		if (sortComparator==null) // no special sort
			Collections.sort(outputFromMap);
		else 
			Collections.sort(outputFromMap, sortComparator);
		
        String lastKey = "";
        List<String> inputToReduce = new ArrayList<String>();
        for (String record : outputFromMap)
        {
    		String[] fields = record.split(RECORD_FIELD_SEPARATOR);
            String key = fields[0];
            
            if (! lastKey.equals(key) && ! lastKey.isEmpty()) // we reached the end of a series
            { // time to reduce the series
                outputRecords.addAll(reduce(inputToReduce));
                // build an input for the next series
                inputToReduce = new ArrayList<String>();
            }
            
            lastKey = key;
            inputToReduce.add(record);
        }
        // handle the last series
        if(! inputToReduce.isEmpty())
        {
        	outputRecords.addAll(reduce(inputToReduce));
        }
        nbCycles++;
        return outputRecords;
    }
    
    /**
     * A Reduce Cycle that reduces the records of a series and appends to the
     * passed output records.
     * 
     * @param outputFromMap the output of the map phase
     * @param outputRecords the output of the complete reduce process to be appended
     * @return true as soon as one record has been reduced
     */
    public boolean shuffleAndReduce(List<String> outputFromMap,
    								List<String> outputRecords)
    {
    	boolean reducedAtLeastOnce = false;
		// check whether we have to sort with a special comparator
		if (sortComparator==null) // no special sort
			Collections.sort(outputFromMap);
		else 
			Collections.sort(outputFromMap, sortComparator);
		
        String lastKey = "";
        List<String> inputToReduce = new ArrayList<String>();
        for (String record : outputFromMap)
        {
    		String[] fields = record.split(RECORD_FIELD_SEPARATOR);
            String key = fields[0];
            
            if (! lastKey.equals(key) && ! lastKey.isEmpty()) // we reached the end of a series
            { // time to reduce the series
            	List<String> outputFromReduce = new ArrayList<String>(); // for the reduce output of one series
            	if (reduce(inputToReduce, outputFromReduce)) // true if at least one record was reduced
            		reducedAtLeastOnce = true;
            	// write the reduce output of the series to the final output
                outputRecords.addAll(outputFromReduce);
                // build an input for the next series
                inputToReduce = new ArrayList<String>();
            }
            
            lastKey = key;
            inputToReduce.add(record);
        }
        // handle the last series
        if(! inputToReduce.isEmpty())
        {
        	List<String> outputFromReduce = new ArrayList<String>();
        	if (reduce(inputToReduce, outputFromReduce)) // true if at least one record was reduced
        		reducedAtLeastOnce = true;
        	outputRecords.addAll(outputFromReduce);
        }
        nbCycles++;
        return reducedAtLeastOnce;
    }
    
    /**
     * This method reduces records.
     * 
     * The default implementation does nothing, just copies input to output next cycle.
     * Any subclass implementation must override this method.
     * 
     * @param records the output of the shuffle phase
     * @return the output of the reduce phase, input to be processed at next cycle
     */
    public  List<String> reduce(List<String> records)
    {
        List<String> outputRecords = new ArrayList<String>(records);
        
    	return outputRecords;
    }
    
    /**
     * This method reduces records and writes the reduced output to the passed list.
     * 
     * The default implementation writes nothing and returns true.
     * Any subclass implementation must override this method.
     * 
     * @param records the output of the shuffle phase
     * @param outputRecords the output of the reduce phase, input to be processed at next cycle
     * @return true if at least one record was reduced
     */
    public boolean reduce(List<String> records, List<String> outputRecords)
    {
       	return true;
    }

    /**
     * This method allows to do some additional processing of the reduce phase output, 
     * such as post-filtering or something of the like.
     * 
     * This default implementation does nothing. Any subclass implementation
     * must override this method 
     * 
     * @param output the output of the reduce process that are to be processed somehow
     */
    public void processOutputRecords(List<String> output)
    {
    }

    /**
     * Splits a record into its tab separated fields.
     * The record can be split in max fields (max=0 means no limit).
     * 
     * @param record
     * @return string array of field values
     */
    protected String[] parseRecord(String record, int maxFields)
    {
        return  record.split("\t", maxFields);
    }
    
    /**
     * Parses a key and split into fields.
     * The key can be split in max fields (max=0 means no limit).
     * 
     * @param key
     * @return string array of field values
     */
    protected String[] parseKey(String key, int maxFields)
    {
        return key.split(KEY_FIELD_SEP_REGEX, maxFields);
    }

    /*
     * Joins the arguments into a key, separated by the key field separator.
     */
    protected String makeKey(List<String> args)
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < args.size(); i++)
    	{
    		if (i > 0)
    			sb.append(KEY_FIELD_SEP);
    		sb.append(args.get(i));
    	}
    	return sb.toString();
    }


}
