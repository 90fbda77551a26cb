/*
 * Plain data holder with one getter and setter per field and no logic of its own, so every rule
 * about these values lives in the code that parses or prints them.
 */
package com.dalvovel.shop.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * 订单，fastjson 按同名字段填充；OrderPrint 读取这些字段打印小票
 */
public class Order {

    /**
     * Boxed, so an order whose JSON has no id keeps null here rather than 0.
     */
    private Long id;
    /**
     * Also boxed; a missing day number stays null, and code that unboxes it must allow for that.
     */
    private Integer dayNumber;
    // 1 为预订单
    private int bookingOrder;
    /**
     * The two times stay as the server's text; nothing here parses them into dates.
     */
    private String expectTime;
    private String shopName;
    private String paymentTime;
    private String note;
    /**
     * Null when the JSON has no item list; the getter returns this same list object, so adding
     * items through it changes the order itself.
     */
    private List<OrderItem> orderItemList;
    /**
     * BigDecimal keeps amounts such as 18.50 and 1.00 exact, with no binary rounding; each one
     * stays null when its key is missing.
     */
    private BigDecimal packageFee;
    private BigDecimal freightAmount;
    private BigDecimal promotionAmount;
    private BigDecimal couponAmount;
    private BigDecimal totalAmount;
    private BigDecimal payAmount;
    private String receiverName;
    private String receiverPhone;
    private String receiverDetailAddress;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getDayNumber() { return dayNumber; }
    public void setDayNumber(Integer dayNumber) { this.dayNumber = dayNumber; }
    public int getBookingOrder() { return bookingOrder; }
    public void setBookingOrder(int bookingOrder) { this.bookingOrder = bookingOrder; }
    public String getExpectTime() { return expectTime; }
    public void setExpectTime(String expectTime) { this.expectTime = expectTime; }
    public String getShopName() { return shopName; }
    public void setShopName(String shopName) { this.shopName = shopName; }
    public String getPaymentTime() { return paymentTime; }
    public void setPaymentTime(String paymentTime) { this.paymentTime = paymentTime; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public List<OrderItem> getOrderItemList() { return orderItemList; }
    public void setOrderItemList(List<OrderItem> orderItemList) { this.orderItemList = orderItemList; }
    public BigDecimal getPackageFee() { return packageFee; }
    public void setPackageFee(BigDecimal packageFee) { this.packageFee = packageFee; }
    public BigDecimal getFreightAmount() { return freightAmount; }
    public void setFreightAmount(BigDecimal freightAmount) { this.freightAmount = freightAmount; }
    public BigDecimal getPromotionAmount() { return promotionAmount; }
    public void setPromotionAmount(BigDecimal promotionAmount) { this.promotionAmount = promotionAmount; }
    public BigDecimal getCouponAmount() { return couponAmount; }
    public void setCouponAmount(BigDecimal couponAmount) { this.couponAmount = couponAmount; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getPayAmount() { return payAmount; }
    public void setPayAmount(BigDecimal payAmount) { this.payAmount = payAmount; }
    public String getReceiverName() { return receiverName; }
    public void setReceiverName(String receiverName) { this.receiverName = receiverName; }
    public String getReceiverPhone() { return receiverPhone; }
    public void setReceiverPhone(String receiverPhone) { this.receiverPhone = receiverPhone; }
    public String getReceiverDetailAddress() { return receiverDetailAddress; }
    public void setReceiverDetailAddress(String receiverDetailAddress) { this.receiverDetailAddress = receiverDetailAddress; }
}
