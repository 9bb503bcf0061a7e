// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.utils;

import android.graphics.Matrix;

public class MatrixUtils {
    /** Maps the (x, y) pairs of points through the matrix in place. */
    public static void mapPoints(Matrix matrix, float[] points) {
        matrix.mapPoints(points);
    }
}
