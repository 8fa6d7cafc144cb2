/*
 * Wraps a random java.util.UUID and renders it as upper-case text, with or without braces. equals
 * accepts another Guid2, a UUID or a String; a String is parsed with UUID.fromString after an
 * outer brace pair is dropped.
 */
package com.vellatra.cbinfo.util;

import java.util.UUID;

public class Guid2 
{
	UUID uuid = null;

    public Guid2()
    {
        uuid = UUID.randomUUID();
    }

    public static Guid2 createGuid()
    {
    	return new Guid2();
    }

    @Override
	public boolean equals(Object g2)
    {
    	// A String shorter than two characters is unequal. Text that UUID.fromString cannot parse
    	// raises its IllegalArgumentException instead of returning false.
    	if (g2 instanceof Guid2)
    		return uuid.equals(((Guid2)g2).uuid); 
    	else if (g2 instanceof String)
    	{
    		String s = (String)g2;
    		if (s.equals("") || s.length()<2)
    			return false;
    		if (s.charAt(0)=='{')
    		{
    			s = s.substring(1,s.length()-1);
        		return uuid.equals(UUID.fromString(s.toLowerCase())); 				
    		}
    		else
    		{
        		return uuid.equals(UUID.fromString(s.toLowerCase())); 				
    		}
				
    	}
    	else if (g2 instanceof UUID)
    		return uuid.equals(g2); 
    	else
    		return false;
    }   
    
    @Override
	public int hashCode()
    {
    	return uuid.hashCode();
    }
    
    public UUID getUUID()
    {
    	return uuid;
    }

    @Override
	public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append(uuid.toString().toUpperCase());
        result.append("}");
        
        return result.toString(); 
    }
    
    public String toStringWithoutBraces()
    {
    	return uuid.toString().toUpperCase();
    }

    
    public static void main(String[] args) 
    {
       long start = System.currentTimeMillis();
       for (int i=0;i<10;i++)
       {
    	   Guid2 g = Guid2.createGuid();
    	   String s = g.toString();
    	   // Compares against the lower-case braced form, which the String branch of equals
    	   // accepts.
    	   System.out.println(s + " " + g.equals("{" + g.getUUID().toString()  + "}"));
       }
       System.out.println("Elapsed " + (System.currentTimeMillis() - start));
    }   
    



}
