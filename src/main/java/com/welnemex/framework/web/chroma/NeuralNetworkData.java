/*
 * Runs a normalised Lab through the layers Gson reads from the cloud. Each layer takes a weighted
 * sum plus bias, then applies its activation, and the last layer's first three outputs are scaled
 * back to L*a*b*.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A batch's feed-forward network, with weights from the cloud. It takes a Lab normalised to 0..1
 * (L / 100, (a + 128) / 256, (b + 128) / 256) and gives the corrected Lab in the same form, which
 * predict maps back to L*a*b*.
 */
public class NeuralNetworkData {

    @SerializedName("layers")
    private List<Layer> layers;

    /**
     * weights[out][in] and biases[out]; the activation is "sigmoid", "tanh", "relu", or linear
     * when absent.
     */
    static class Layer {
        @SerializedName("weights")
        double[][] weights;
        @SerializedName("biases")
        double[] biases;
        @SerializedName("activation")
        String activation;
    }

    @NotNull
    public double[] predict(@NotNull double[] normalizedLab) {
        double[] values = normalizedLab;
        for (Layer layer : layers) {
            // A layer's output count is its number of weight rows, and each row needs at least as
            // many weights as the previous layer has outputs; the first layer gets three inputs.
            double[] next = new double[layer.weights.length];
            for (int i = 0; i < next.length; i++) {
                double sum = layer.biases[i];
                for (int j = 0; j < values.length; j++) {
                    sum += layer.weights[i][j] * values[j];
                }
                next[i] = activate(layer.activation, sum);
            }
            values = next;
        }
        // Undoes the normalisation: outputs 0.5, 0.5 and 0.75 give L 50, a 0 and b 64. With no
        // layers, the input itself is scaled back.
        return new double[]{values[0] * 100, values[1] * 256 - 128, values[2] * 256 - 128};
    }

    private static double activate(String activation, double x) {
        if ("sigmoid".equals(activation)) {
            return 1 / (1 + Math.exp(-x));
        } else if ("tanh".equals(activation)) {
            return Math.tanh(x);
        } else if ("relu".equals(activation)) {
            return Math.max(0, x);
        }
        // A null or unrecognised activation name passes the sum through unchanged.
        return x;
    }
}
