/*
 * Parses a WorkstepTasks element into a sequence mode and an ordered list of Task objects, and
 * answers simple queries over that list. FromXmlElement reads the optional SequenceMode attribute,
 * then converts each Task child through Task.FromXmlElement in document order. Failures from a
 * task are rethrown with their own exception type, while other problems inside the parse become
 * IllegalArgumentException. getTaskById, isEmpty and hasTasksAvailable treat a null task list as
 * having no tasks.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.SequenceMode;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class WorkstepTasks implements Serializable
{
	private static final long serialVersionUID = 2768083314305515801L;
	
	public static final String XmlName = "WorkstepTasks";
	public static final String XmlRootNode = "WorkstepTasks";
	public static final String XmlNameSequenceMode = "SequenceMode";
	
	/**
	 * Null when the element had no SequenceMode attribute.
	 */
	private SequenceMode mSequenceMode;

	/**
	 * @return the sequenceMode
	 */
	public SequenceMode getSequenceMode() {
		return mSequenceMode;
	}

	/**
	 * @param sequenceMode
	 *            the sequenceMode to set
	 */
	public void setSequenceMode(SequenceMode sequenceMode) {
		this.mSequenceMode = sequenceMode;
	}
	
	/**
	 * @return the Tasks
	 */
	public ArrayList<Task> getTasks() {
		return mTasks;
	}

	/**
	 * @param Tasks
	 *            the Tasks to set
	 */
	public void setTasks(ArrayList<Task> Tasks) {
		this.mTasks = Tasks;
	}

	/**
	 * Null until set or parsed. After FromXmlElement it is a list, which is empty when there were
	 * no Task children, because JDOM's getChildren returns an empty list rather than null.
	 */
	private ArrayList<Task> mTasks;
	
	
    public static WorkstepTasks FromXmlElement(Element workstepTasksElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {
    	WorkstepTasks rt = new WorkstepTasks();
                
        // test if we really have the correct root element
        if(!workstepTasksElement.getName().equals(WorkstepTasks.XmlRootNode))
            throw new IllegalArgumentException("Parsing WorkstepTasks: Wrong Root Element found: " + 
            									workstepTasksElement.getName());

        try
        {
        	// parse WorkstepTasks
        	String sequenceModeStr = workstepTasksElement.getAttributeValue(WorkstepTasks.XmlNameSequenceMode);
        	if( sequenceModeStr != null )
        	{
        		// valueOf needs the exact constant name. An unknown value throws, and the generic
        		// catch reports it as IllegalArgumentException.
        		rt.setSequenceMode(SequenceMode.valueOf(sequenceModeStr));
        	}
        	
        	// parse Tasks
        	List<?> taskChildren = workstepTasksElement.getChildren("Task");
        	if( taskChildren != null )
        	{
        		ArrayList<Task> currTasks = new ArrayList<>(taskChildren.size());
        		for(int i=0;i<taskChildren.size();i++)
        		{
        			Element currTaskElement = (Element)taskChildren.get(i);
        			// Inserting at index i keeps the list in the same order as the Task elements.
        			currTasks.add(i, Task.FromXmlElement(currTaskElement));
        		}
        		
        		rt.setTasks(currTasks);
        	}
        }
        catch(UnsupportedWorkstepinformationException ex)
        {
        	ex.printStackTrace();
        	ex.getLocalizedMessage();
			// Task-level exceptions are rethrown with the same type but with a generic message in
			// place of the original.
			throw new UnsupportedWorkstepinformationException("Parsing WorkstepTasksElement: incorrect.");
        }
        catch(InvalidWorkstepinformationException ex)
        {
        	ex.printStackTrace();
        	ex.getLocalizedMessage();
			throw new InvalidWorkstepinformationException("Parsing WorkstepTasksElement: incorrect.");
        }
        catch (Exception ex)
        {
            ex.getLocalizedMessage();
            throw new IllegalArgumentException("Parsing workstepTasksElement: incorrect.");
        }

        return rt;
    	
    }
    
    /**
     * Scans linearly and returns the first task whose mID equals id, or null when none matches or
     * there is no list. Each task must have a non-null mID, since equals is called on it.
     */
    public Task getTaskById(String id)
    {
    	if( mTasks != null )
    	{
    		for( Task task : mTasks )
    		{
    			if( task.mID.equals(id) )
    				return task;
    		}
    	}
    	
    	return null;
    }
    
    /***
     * @return True if there are no tasks
     */
    public boolean isEmpty() 
    {
        return mTasks == null ? true : mTasks.isEmpty();
    }
    
    public boolean hasTasksAvailable()
    {
    	// True only if at least one task has mIsEnabled set, so a list holding only disabled tasks
    	// counts as having none available.
    	if(mTasks == null || isEmpty())
    		return false;
    	
        for (Task task : mTasks)
        {
            if (task.mIsEnabled)
            {
            	return true;
            }
        }
        
        return false;
    }
    
}
