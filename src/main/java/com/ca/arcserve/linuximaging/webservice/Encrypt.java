/*
 * Decrypt returns encString unchanged, except that with no algorithm a null or empty input gives
 * null. GetEncAlgo always returns an empty string.
 */
package com.ca.arcserve.linuximaging.webservice;

public class Encrypt
{

    public static String Decrypt(String encAlgo,String encString)
    {
        String decryptStr = encString;
        if((encAlgo == null) || encAlgo.isEmpty())
        {
            if((encString == null) || encString.isEmpty())
            {
                return null;
            }
            return encString;
        }
        return decryptStr;
    }

    public static String GetEncAlgo()
    {
        String encAlgo = new String();
        return encAlgo;
    }

}
