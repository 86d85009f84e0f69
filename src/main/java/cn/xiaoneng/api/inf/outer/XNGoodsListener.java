package cn.xiaoneng.api.inf.outer;

public interface XNGoodsListener {
    /**
     * 由宿主提供商品信息 (JSON: name, price, image, url), 返回null时使用服务器的商品信息
     */
    String getGoodsInfo(String goodsId);
}
