package com.valsato.bosch.utils;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * Escapes only what XML requires: &amp;, &lt;, &gt;, and &quot; inside attribute values. Every
 * other character, non-ASCII ones included, is written as it is.
 */
public class JAXBCustomCharacterEscapeHandler implements CharacterEscapeHandler {

    @Override
    public void escape(char[] ch, int start, int length, boolean isAttVal, Writer out) throws IOException {
        for (int i = start; i < start + length; i++) {
            switch (ch[i]) {
            case '&':
                out.write("&amp;");
                break;
            case '<':
                out.write("&lt;");
                break;
            case '>':
                out.write("&gt;");
                break;
            case '"':
                out.write(isAttVal ? "&quot;" : "\"");
                break;
            default:
                out.write(ch[i]);
                break;
            }
        }
    }
}
