package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 2130903387;
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = new int[] {2130903387};
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
        
        public styleable() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361803;
        public static final int viewfinder_border_width = 2131361804;
        
        public integer() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131034243;
        public static final int viewfinder_laser = 2131034244;
        public static final int viewfinder_mask = 2131034245;
        
        public color() {
        }
    }
}
