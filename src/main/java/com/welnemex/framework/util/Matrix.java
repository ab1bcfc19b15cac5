/*
 * Static helpers that multiply, transpose, copy and invert matrices stored as arrays of rows, and
 * that build a matrix from calibration readings. No method checks sizes, so callers must pass
 * matching dimensions. Only invert changes its argument; every other method returns new arrays.
 */
package com.welnemex.framework.util;

import com.welnemex.framework.web.chroma.CalibrationItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Dense matrix helpers for the chroma colour math. A matrix is double[rows][columns].
 */
public class Matrix {

    private Matrix() {
    }

    @NotNull
    public static double[][] multiply(@NotNull double[][] left, @NotNull double[][] right) {
        // left must have at least right.length columns. A 3x2 times a 2x4 gives a 3x4, and each
        // entry sums 2 products.
        double[][] result = new double[left.length][right[0].length];
        for (int i = 0; i < left.length; i++) {
            for (int j = 0; j < right[0].length; j++) {
                double sum = 0;
                for (int k = 0; k < right.length; k++) {
                    sum += left[i][k] * right[k][j];
                }
                result[i][j] = sum;
            }
        }
        return result;
    }

    @NotNull
    public static double[] multiply(@NotNull double[][] matrix, @NotNull double[] vector) {
        // Each row must have at least vector.length entries; the result has one entry per row.
        double[] result = new double[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            double sum = 0;
            for (int k = 0; k < vector.length; k++) {
                sum += matrix[i][k] * vector[k];
            }
            result[i] = sum;
        }
        return result;
    }

    @NotNull
    public static double[][] transpose(@NotNull double[][] matrix) {
        // Every row is taken to be as long as row 0.
        double[][] result = new double[matrix[0].length][matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                result[j][i] = matrix[i][j];
            }
        }
        return result;
    }

    @NotNull
    public static double[][] copy(@NotNull double[][] matrix) {
        return copy(matrix, matrix.length, matrix[0].length);
    }

    /**
     * The first rows by columns of the matrix.
     */
    @NotNull
    public static double[][] copy(@NotNull double[][] matrix, int rows, int columns) {
        // rows and columns must not exceed the source's size, or arraycopy throws.
        double[][] result = new double[rows][columns];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(matrix[i], 0, result[i], 0, columns);
        }
        return result;
    }

    /**
     * One row of red, green and blue sense for each of the first rows calibration items.
     */
    @NotNull
    public static double[][] toMatrix(@NotNull List<CalibrationItem> items, int rows) {
        // items must hold at least rows entries. Changes to the result leave the items untouched.
        double[][] result = new double[rows][];
        for (int i = 0; i < rows; i++) {
            result[i] = items.get(i).toArray();
        }
        return result;
    }

    /**
     * Inverts a square matrix in place by Gauss-Jordan elimination with partial pivoting; a
     * singular matrix is left filled with NaN or infinities.
     */
    public static void invert(@NotNull double[][] matrix) {
        int n = matrix.length;
        // Builds [matrix | identity]. The row operations that turn the left half into the identity
        // turn the right half into the inverse, so [[2,0],[0,4]] ends as [[0.5,0],[0,0.25]].
        double[][] work = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(matrix[i], 0, work[i], 0, n);
            work[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            // Picks the row at or below col with the largest magnitude in this column, so no small
            // pivot is divided by when a larger one is available.
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(work[row][col]) > Math.abs(work[pivot][col])) {
                    pivot = row;
                }
            }
            double[] swap = work[col];
            work[col] = work[pivot];
            work[pivot] = swap;

            double divisor = work[col][col];
            for (int j = 0; j < 2 * n; j++) {
                work[col][j] /= divisor;
            }
            for (int row = 0; row < n; row++) {
                double factor = work[row][col];
                // Clears this column in every other row, above as well as below, so no back
                // substitution is needed.
                if (row != col && factor != 0) {
                    for (int j = 0; j < 2 * n; j++) {
                        work[row][j] -= factor * work[col][j];
                    }
                }
            }
        }
        // Copies into the caller's own row arrays, so every reference to those rows sees the
        // inverse.
        for (int i = 0; i < n; i++) {
            System.arraycopy(work[i], n, matrix[i], 0, n);
        }
    }
}
