/*
 * Holds two Vectors of HistoryItem, undo and redo, and renders them as a debug dump in which every
 * line starts with "::::". Each HistoryItem groups HistoryEvents. Each event is a set of string
 * key-value parameters that toString classifies as create, delete, or any mix of move, rotate and
 * scale. HistoryElement is an empty marker type taken by GestureListener callbacks.
 */
package com.ixlevia.photostudio.utils;

import java.util.Hashtable;
import java.util.Vector;

public class CollageHistory
{
	public interface HistoryElement {}
	
	// Attributes
	private Vector<HistoryItem> undoStack = new Vector<HistoryItem>();
	private Vector<HistoryItem> redoStack = new Vector<HistoryItem>();

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("::::Collage history:\n");
		buffer.append("::::UNDO:\n");

		for (HistoryItem item : undoStack)
		{
			buffer.append("::::  ");
			buffer.append(item.toString());
			buffer.append('\n');
		}

		buffer.append("::::REDO:\n");

		for (HistoryItem item : redoStack)
		{
			buffer.append("::::  ");
			buffer.append(item.toString());
			buffer.append('\n');
		}

		return buffer.toString();
	}
	
	// Inner class
	public static class HistoryItem
	{
		/**
		 * Events are printed by toString in vector order.
		 */
		private Vector<HistoryEvent> events;
		
		// Constructors
		private HistoryItem() 
		{
			// The constructor is private, so only code inside CollageHistory can create items.
			events = new Vector<HistoryEvent>();
		}
		
		public String toString()
		{
            StringBuffer buffer = new StringBuffer();
            
			if (events.isEmpty())
			{
                buffer.append("   History item is empty");
			}
			else
			{
                buffer.append("  History item: \n");
                
				for (HistoryEvent event : events)
				{
                    buffer.append(event.toString());
				}
			}
			
            return buffer.toString();
		}
		
		// Inner class
		public static class HistoryEvent
		{
			// Attributes
			private Hashtable<String, String> params = new Hashtable<String, String>();

			// Public methods
			public boolean hasParam(String key)
			{
				return params.containsKey(key);
			}
			
			/**
			 * Returns 0 for a missing key, because parseFloat on null throws and the exception is
			 * caught. It also returns 0 for text that is not a number, so a stored zero cannot be
			 * told from an absent value; check hasParam first when that matters.
			 */
			public float getFloatParam(String key)
			{
				float result = 0;
				
				try
				{
					result = Float.parseFloat(params.get(key));
				}
				catch (Exception e) {}
				
				return result;
			}

			public String toString()
			{
                StringBuffer buffer = new StringBuffer();
                
				if (params.isEmpty())
				{
                    buffer.append("Event is empty");
				}
				else
				{
                    buffer.append("\nEvent:");
                    
					// ADDED_POS takes precedence over DELETED_POS. Either one suppresses the move,
					// rotate and scale output, even when those keys are present.
					if (hasParam("ADDED_POS"))
					{
						buffer.append("\n-- create");
					}
					else if (hasParam("DELETED_POS"))
					{
                        buffer.append("\n-- delete");						
					}
					else
					{
						// Move
						if (hasParam("PREV_X") && hasParam("X") && hasParam("PREV_Y") && hasParam("Y"))
						{
                            // Move is reported only when all four coordinates exist. The rotate
                            // and scale checks below are independent, so one event can print all
                            // three.
                            buffer.append("\n-- move");
                            buffer.append("\n prev_x: " + getFloatParam("PREV_X"));
                            buffer.append("\n x: " + getFloatParam("X"));
                            buffer.append("\n prev_y: " + getFloatParam("PREV_Y"));
                            buffer.append("\n y: " + getFloatParam("Y"));
						}

						// Rotate
						if (hasParam("ANGLE1") && hasParam("ANGLE2"))
						{
                            buffer.append("\n-- rotate");
                            buffer.append("\n angle 1: " + getFloatParam("ANGLE1"));
                            buffer.append("\n angle 2: " + getFloatParam("ANGLE2"));
						}

						// Scale
						if (hasParam("SCALE1") && hasParam("SCALE2"))
						{
							buffer.append("\n-- scale");
							buffer.append("\n scale 1: " + getFloatParam("SCALE1"));
							buffer.append("\n scale 2: " + getFloatParam("SCALE2"));
						}
					}					
				}

                // The closing marker is appended to empty events too.
                buffer.append("\n ====");
                
				return buffer.toString();
			}
		}
	}
}
