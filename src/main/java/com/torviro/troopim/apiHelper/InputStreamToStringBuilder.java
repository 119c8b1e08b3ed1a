/*
 * Reads a whole stream line by line into a StringBuilder, using the platform default charset. Line
 * breaks are dropped, so lines a and b come back as ab. A read error stops the reading and returns
 * the text gathered so far.
 */
package com.torviro.troopim.apiHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamToStringBuilder {

    public static StringBuilder inputStreamToString(InputStream inputStream) {

        StringBuilder stringBuilder = new StringBuilder();

        String bfReader;
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream)
        );

        try {
            while ((bfReader = bufferedReader.readLine()) != null) {
                stringBuilder.append(bfReader);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder;
    }

}
