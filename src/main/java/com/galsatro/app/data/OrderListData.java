/*
 * Fixes ListData's element type to OrderItem, so fastjson can fill the list.
 */
package com.galsatro.app.data;

public class OrderListData extends ListData<OrderItem> {
}
