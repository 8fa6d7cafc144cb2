/*
 * Holds one requirement of a tool: a type, a name and a changeable priority. Tool builds these
 * from its requires element. PriorityComparator sorts them from highest to lowest priority.
 */
package com.vellatra.cbinfo.request.server.profile;

import java.util.Comparator;

/**
 * Class for holding objects describing the required attributes for a tool.
 */
public class ToolRequires {

	private String type;
    private String name;
    private int priority;
    
    public ToolRequires (String type, String name, int priority) {
       this.type = type;
       this.name = name;
       this.priority = priority;
    }

    public String getType() {
       return type;
    }
    
    public String getName() {
      return name;
    }

    public int getPriority() {
      return priority;
    }
    
    
    public void setPriority(int newPriority) {
      priority = newPriority;
    }

    
    /**
     * Two entries match when both name and type are equal; priority is ignored.
     */
    public boolean equals(ToolRequires tr) {
      if (tr.getName().equals(this.getName()) && 
          tr.getType().equals(this.getType()) )
           return true;
      else
          return false;
    }

    public Comparator getComparator() {
       return new PriorityComparator();
    }

    /**
     * Orders by descending priority.
     */
    public class PriorityComparator implements Comparator
    {
       public int compare(Object a0, Object a1) {
         // Subtracting a0's priority from a1's gives descending order; with a0 at 2 and a1 at 5
         // the result is 3, so a0 sorts after a1.
         return ((ToolRequires) a1).priority - ((ToolRequires) a0).priority;
       } // end compare()
    }
}
