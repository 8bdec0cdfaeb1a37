/*
 * Plain holder for one catalog entry: a title and page label.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

public class ContentsItem {
    public String title;
    public String page;
}
