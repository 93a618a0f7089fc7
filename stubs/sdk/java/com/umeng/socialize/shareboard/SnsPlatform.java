// Stand-in for the Umeng share SDK share-board entry.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
    public String mShowWord, mKeyword;

    public SnsPlatform(String showWord, String keyword) {
        mShowWord = showWord;
        mKeyword = keyword;
    }
}
