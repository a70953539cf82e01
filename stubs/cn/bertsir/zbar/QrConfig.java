// Stand-in for zbar's QrConfig: the scanner screen's options (there is no scanner screen here).
package cn.bertsir.zbar;

public class QrConfig {
    /**
     * Every setter here ignores its argument, and create returns a new QrConfig holding no
     * options. This differs from the zbar library, whose builder records each option in the config
     * it creates.
     */
    public static class Builder {
        public Builder setDesText(String text) { return this; }
        public Builder setShowDes(boolean show) { return this; }
        public Builder setShowLight(boolean show) { return this; }
        public Builder setShowAlbum(boolean show) { return this; }
        public Builder setNeedCrop(boolean crop) { return this; }
        public Builder setIsOnlyCenter(boolean onlyCenter) { return this; }
        public Builder setCornerColor(int color) { return this; }
        public Builder setLineColor(int color) { return this; }
        public Builder setLooperScan(boolean looper) { return this; }
        public QrConfig create() { return new QrConfig(); }
    }
}
