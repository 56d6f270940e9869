/*
 * Plain holder for one product's display fields, filled from product details and serialised to
 * JSON for Unity.
 */
package com.fenvarel.iapforgoogleplay;

public class ProductItem {
    //商品id
    public String productId;
    //商品名称
    public String name;
    //商品标题
    public String title;
    //商品描述
    public String desc;
    //商品价格
    public String formatPrice;
    //商品货币符号
    public String priceCurrencyCode;
    //商品类型
    public String productType;
}
