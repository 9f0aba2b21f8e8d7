package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class attr {
        public static final int borderAlpha = 0x7f03003f;
        public static final int borderColor = 0x7f030040;
        public static final int borderLength = 0x7f030041;
        public static final int borderWidth = 0x7f030042;
        public static final int cornerRadius = 0x7f030079;
        public static final int finderOffset = 0x7f0300a2;
        public static final int laserColor = 0x7f0300c9;
        public static final int laserEnabled = 0x7f0300ca;
        public static final int maskColor = 0x7f03011d;
        public static final int roundedCorner = 0x7f030144;
        public static final int shouldScaleToFill = 0x7f030150;
        public static final int squaredFinder = 0x7f03015b;
    }
    public static final class color {
        public static final int viewfinder_border = 0x7f050078;
        public static final int viewfinder_laser = 0x7f050079;
        public static final int viewfinder_mask = 0x7f05007a;
    }
    public static final class integer {
        public static final int viewfinder_border_length = 0x7f09000b;
        public static final int viewfinder_border_width = 0x7f09000c;
    }
    public static final class styleable {
        public static final int[] BarcodeScannerView = {
            0x7f03003f, 0x7f030040, 0x7f030041, 0x7f030042,
            0x7f030079, 0x7f0300a2, 0x7f0300c9, 0x7f0300ca,
            0x7f03011d, 0x7f030144, 0x7f030150, 0x7f03015b
        };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
