/*
 * Plain mutable holder for one emoji table row: its id, text and direction.
 */
package com.briralor.watextstickers;

public class StickerRow {
    public long id;
    public String text;
    public int direction;
}
