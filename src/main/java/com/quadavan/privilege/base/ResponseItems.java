/*
 * One page of list items, plus whether more follow and the token to fetch them.
 */
package com.quadavan.privilege.base;

import java.util.List;

public interface ResponseItems<T> {

    public List<T> getItems();

    public boolean hasMore();

    public String getMorePage();
}
