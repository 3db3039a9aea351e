/*
 * Checks that TagUtil finds the text between an opening tag, given with its brackets, and its
 * closing tag.
 */
package com.mideria.card;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagUtilTest {

    @Test
    public void aTagGivenInBracketsFindsItsContent() {
        assertEquals("portrait", TagUtil.getTagContent("<orientation>portrait</orientation>", "<orientation>"));
    }
}
