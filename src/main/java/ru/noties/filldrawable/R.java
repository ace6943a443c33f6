package ru.noties.filldrawable;

public final class R {

    public static final class id {
        public static final int bottom = 0x7f09002d;
        public static final int left = 0x7f090087;
        public static final int right = 0x7f0900b7;
        public static final int top = 0x7f0900ff;
    }

    public static final class attr {
        public static final int fiv_drawable = 0x7f04009b;
        public static final int fiv_fillColor = 0x7f04009c;
        public static final int fiv_from = 0x7f04009d;
        public static final int fiv_normalColor = 0x7f04009e;
        public static final int fiv_percent = 0x7f04009f;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a FillImageView.
         * @see #FillImageView_fiv_drawable
         * @see #FillImageView_fiv_fillColor
         * @see #FillImageView_fiv_from
         * @see #FillImageView_fiv_normalColor
         * @see #FillImageView_fiv_percent
         */
        public static final int[] FillImageView = {
                0x7f04009b, 0x7f04009c, 0x7f04009d, 0x7f04009e,
                0x7f04009f
        };
        /**
         * <p>This symbol is the offset where the {@link ru.noties.filldrawable.R.attr#fiv_drawable}
         * attribute's value can be found in the {@link #FillImageView} array.
         * @attr name ru.noties.filldrawable:fiv_drawable
         */
        public static final int FillImageView_fiv_drawable = 0;
        /**
         * <p>This symbol is the offset where the {@link ru.noties.filldrawable.R.attr#fiv_fillColor}
         * attribute's value can be found in the {@link #FillImageView} array.
         * @attr name ru.noties.filldrawable:fiv_fillColor
         */
        public static final int FillImageView_fiv_fillColor = 1;
        /**
         * <p>This symbol is the offset where the {@link ru.noties.filldrawable.R.attr#fiv_from}
         * attribute's value can be found in the {@link #FillImageView} array.
         * @attr name ru.noties.filldrawable:fiv_from
         */
        public static final int FillImageView_fiv_from = 2;
        /**
         * <p>This symbol is the offset where the {@link ru.noties.filldrawable.R.attr#fiv_normalColor}
         * attribute's value can be found in the {@link #FillImageView} array.
         * @attr name ru.noties.filldrawable:fiv_normalColor
         */
        public static final int FillImageView_fiv_normalColor = 3;
        /**
         * <p>This symbol is the offset where the {@link ru.noties.filldrawable.R.attr#fiv_percent}
         * attribute's value can be found in the {@link #FillImageView} array.
         * @attr name ru.noties.filldrawable:fiv_percent
         */
        public static final int FillImageView_fiv_percent = 4;
    }
}
