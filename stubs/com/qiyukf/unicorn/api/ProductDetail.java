// Stand-in for NetEase Qiyu's ProductDetail: the product card sent into a chat.
package com.qiyukf.unicorn.api;

public class ProductDetail {
    String title, desc, picture, url;
    private int show;

    public static class Builder {
        private final ProductDetail detail = new ProductDetail();

        public Builder setTitle(String title) { detail.title = title; return this; }
        public Builder setDesc(String desc) { detail.desc = desc; return this; }
        public Builder setPicture(String picture) { detail.picture = picture; return this; }
        public Builder setUrl(String url) { detail.url = url; return this; }
        public Builder setShow(int show) { detail.show = show; return this; }
        public ProductDetail build() { return detail; }
    }
}
