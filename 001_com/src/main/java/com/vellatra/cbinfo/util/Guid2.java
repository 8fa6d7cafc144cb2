/*
 * Wraps a random java.util.UUID created at construction and renders it in the same braced
 * uppercase text form as Guid. equals accepts another Guid2, a UUID, or a string with or without
 * braces, so a Guid2 can be compared directly with stored text. hashCode delegates to the UUID.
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
        if (g2 instanceof Guid2)
        {
            return(uuid.equals(((Guid2)g2).uuid));
        }
        else if (g2 instanceof String)
        {
            String s = (String)g2;
            // A string shorter than 2 chars is never equal. A leading brace strips the first and
            // last chars, and the rest goes to UUID.fromString, which throws
            // IllegalArgumentException for text that is not a UUID.
            if (s.equals("") || s.length() < 2)
                return false;
            if (s.charAt(0) == '{')// des accolades
            {
                s = s.substring(1, s.length() - 1);
                return uuid.equals(UUID.fromString(s.toLowerCase()));
            }
            return uuid.equals(UUID.fromString(s.toLowerCase()));
        }
        else if (g2 instanceof UUID)
        {
            return(uuid.equals((UUID)g2));
        }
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
        StringBuffer result = new StringBuffer();
        result.append("{");
        result.append(uuid.toString().toUpperCase());
        result.append("}");
        return result.toString();
    }

    public String toStringWithoutBraces()
    {
        return uuid.toString().toUpperCase();
    }

    public static void main(String s[])
    {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++)
        {
            Guid2 g = createGuid();
            String s2 = g.toString();
            // Prints each value and whether its braced lowercase form compares equal to it.
            System.out.println(s2 + " " + g.equals("{" + g.getUUID().toString() + "}"));
        }
        System.out.println("Elapsed " + (System.currentTimeMillis() - start));
    }
}
