/*
 * Builds a FinishAction from a FinishAction XML element by parsing each ClientAction child into
 * mClientActions in document order. Children with other names are skipped, so an element whose
 * children include no ClientAction yields an object holding an empty vector rather than null.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class FinishAction implements Serializable
{
	public static final String XmlRootNode="FinishAction";
	public static final String XmlName="FinishAction";
	public static final String XmlNameClientAction="ClientAction";
	
	public Vector<ClientAction> mClientActions;
	
	private static final long serialVersionUID = 8414775367550495307L;
	
	public FinishAction()
	{
	}

	// Returns null if the element is null or has no children.
	public static FinishAction FromXmlElement(Element finishActionElement) throws IllegalArgumentException
	{
		FinishAction finishAction=new FinishAction();
		
		if( finishActionElement != null )
		{
			// A null element is accepted, but a non-null element with the wrong name is rejected.
			if( finishActionElement.getName().equals(XmlRootNode) == false )
				throw new IllegalArgumentException("Parsing finishActionElement: Wrong Root Element found: "+finishActionElement.getName());
			
			if( finishActionElement.getChildren().isEmpty() == false )
			{
			    try 
		        {
					finishAction.mClientActions = new Vector<ClientAction>();
					List<Element> clientActions = finishActionElement.getChildren(XmlNameClientAction);
					
					for( int i=0; i<clientActions.size(); i++)
					{
						finishAction.mClientActions.add(ClientAction.FromXmlElement(clientActions.get(i)));
					}
					
		        } 
				catch (Exception e)
		        {
					e.getLocalizedMessage();
		        	// Any failure while parsing a client action is replaced by one
		        	// IllegalArgumentException with a generic message, so the original cause is
		        	// not passed on.
		        	throw new IllegalArgumentException("Parsing FinishAction: incorrect.");
				}
			}
			else
			{
				finishAction = null;
			}
		}
		else
		{
			finishAction = null;
		}
		
		return finishAction;
	}
	
}
