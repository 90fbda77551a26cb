/*
 * One line of an order; productAttr may be null, as in the test order's second item, and
 * productQuantity is primitive, so a missing quantity reads as 0 rather than null.
 */
package com.dalvovel.shop.bean;

import java.math.BigDecimal;

/**
 * 订单商品，fastjson 按同名字段填充
 */
public class OrderItem {

    private String productName;
    private int productQuantity;
    private BigDecimal productPrice;
    private String productAttr;

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public int getProductQuantity() { return productQuantity; }
    public void setProductQuantity(int productQuantity) { this.productQuantity = productQuantity; }
    public BigDecimal getProductPrice() { return productPrice; }
    public void setProductPrice(BigDecimal productPrice) { this.productPrice = productPrice; }
    public String getProductAttr() { return productAttr; }
    public void setProductAttr(String productAttr) { this.productAttr = productAttr; }
}
