/*
 * Holds the text of a single entry, kept in one public field.
 */
package com.chat.demo.bean;

public class FaceText {
    public String text;

    public FaceText(String text) {
        super();
        this.text = text;
    }
}
