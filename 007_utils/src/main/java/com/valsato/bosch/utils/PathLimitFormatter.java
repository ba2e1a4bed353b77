package com.valsato.bosch.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for revising the format of messages and formatting them as they're very large in some instances,
 * from both translated messages and others that are purely built in code
 */
public class PathLimitFormatter
{
    /**
     * Target line width. A line may hold one more character, since a break character found at this
     * index is kept.
     */
    static final int MAX_CHARACTERS_MESSAGE = 100;

    private PathLimitFormatter()
    {
        // Private implicit constructor
    }

    /**
     * Formats the messages in a bundle into a specified format adding a line break when it has a break line, assessable
     * for both translated strings and regular strings
     * 
     * @param bundledMessage string with formatted attaching string in where the format places it in the generic
     *            message
     * @param attachedText the content that will be attached in the message
     * @return the same message but with line break and other things that can help in the visualization
     */
    public static String formatPathMessages(final String bundledMessage, final String attachedText)
    {
        // bundledMessage is a format string for one argument. A stray '%' in it throws
        // IllegalFormatException.
        final String message = String.format(bundledMessage, attachedText);

        int lineBreak = message.indexOf('\n');

        // If the message contains a line break
        if (lineBreak > -1)
        {
            final String firstLine = message.substring(0, lineBreak);
            // Text up to the first line break is never wrapped. The remainder keeps its leading
            // '\n'.
            final String secondLine = message.substring(lineBreak);
            final List<String> messageTokens = formatPath(secondLine);
            return firstLine.concat(String.join("\n", messageTokens));
        }

        final List<String> messageTokens = formatPath(message);

        return String.join("\n", messageTokens);
    }

    private static List<String> formatPath(String pathLine)
    {
        int checkMaxPos, nextSlash, nextBreakSymbol, maximumLength, breakPoint;

        boolean insidePath = false, isModified = false;

        final List<String> messageTokens = new ArrayList<String>();

        // revise the sentence while there are still characters in path
        for (int i = 0; i < pathLine.length(); i = breakPoint + 1)
        {
            // i is relative to the shortened remainder, so each pass drops the line just emitted.
            pathLine = pathLine.substring(i);
            checkMaxPos = Math.min(MAX_CHARACTERS_MESSAGE, pathLine.length());
            // Breaks after the last backslash or space within the first 101 characters, keeping
            // that character on the line. Without one, the line is cut hard at 100.
            nextSlash = pathLine.lastIndexOf('\\', checkMaxPos);
            nextBreakSymbol = Math.max(nextSlash, pathLine.lastIndexOf(' ', checkMaxPos));
            maximumLength = Math.min(MAX_CHARACTERS_MESSAGE, nextBreakSymbol > -1 ? nextBreakSymbol : MAX_CHARACTERS_MESSAGE);
            breakPoint = Math.min(maximumLength, pathLine.length());

            // A remainder of 100 characters or fewer is emitted whole.
            if (pathLine.length() <= MAX_CHARACTERS_MESSAGE)
            {
                breakPoint = pathLine.length();
            }

            // takes the first line to be added
            String toAdd = pathLine.substring(0, breakPoint != pathLine.length() ? breakPoint + 1 : breakPoint);

            // puts elipsis when the path is inside a parenthesis to improve format
            if (toAdd.indexOf('(') > -1 && toAdd.indexOf(')') < 0)
            {
                messageTokens.add(toAdd.concat("..."));
                insidePath = true;
                isModified = true;
            }

            // finds the final of a parenthesis path opened on an earlier line and add that with the path
            if (insidePath && toAdd.indexOf(')') > -1)
            {
                messageTokens.add("...".concat(toAdd));
                insidePath = false;
                isModified = true;
            }

            // add an elipsis when the line being added when the path reached the max characters
            if( (insidePath == true) && (isModified == false) )
            {
                toAdd = toAdd.concat("...");
                messageTokens.add("...".concat(toAdd));
            }
            else if (isModified == false)
            {
                messageTokens.add(toAdd);
            }

            // allows to add a stand alone path lines not in a parenthesis
            isModified = false;
        }

        return messageTokens;
    }
}
