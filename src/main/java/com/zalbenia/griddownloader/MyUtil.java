/*
 * Splits a string on a literal separator of one or more characters, comparing char by char without
 * regular expressions.
 */
package com.zalbenia.griddownloader;

import java.util.ArrayList;

class MyUtil
{
    public static String [] split(String str, String search)
    {
        ArrayList arr = new ArrayList();
        char c[] = str.toCharArray();
        char f[] = search.toCharArray();
        int i=0, j=0, k=0, start = 0;
        int match = 0;
        String ret_string = "";
        for(i=0; i < c.length; i++)
        {
            match = 0;
            for(j=0; j < f.length; j++)
            {
                if(i + j < c.length && c[i + j] == f[j]) match++;
                else break;
            }

            // On a full match, the text since start becomes one piece and i skips the separator,
            // so "a::b" on "::" gives "a" and "b", and "a::::b" gives "a", "" and "b".
            if(match == f.length)
            {
                ret_string = "";
                for(k=start; k < i; k++)
                {
                    ret_string += c[k];
                }
                i += match - 1;
                arr.add(ret_string);
                start = i + 1;
            }
        }

        // Trailing text is added only when it is non-empty: "a::" gives just "a", while "::a"
        // gives "" and "a".
        if(start < c.length)
        {
            ret_string = "";
            for(k=start; k < c.length; k++)
            {
                ret_string += c[k];
            }
            arr.add(ret_string);
        }
        return (String []) arr.toArray(new String[arr.size()]);
    }
}
