package app.util;

/**
 * Piecewise linear interpolator through the given segment vertices.
 */
public class SegmentInterpolator extends BaseInterpolator {
    private final float[] inputs;
    private final float[] outputs;
    private int segmentIndex;
    private int lastSegmentIndex;
    private float inputOffset;
    private float outputOffset;
    private boolean finished;
    private float lastInput, lastOutput;

    /**
     * @param inputs  Segment vertex positions on the X-axis (must be bounded [0..1])
     * @param outputs Segment vertex positions on the Y-axis (must be bounded [0..1])
     */
    public SegmentInterpolator(float[] inputs, float[] outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
        // The first segment divides by inputs[0], so it must not be zero.
        if (inputs[0] == 0) inputs[0] = .0000001f;
    }

    @Override
    public void reset() {
        // Only the finished flag changes; the segment index and offsets stay, so the next call
        // returns the last output until an input lower than the previous one arrives.
        finished = true;
    }

    @Override
    public float getInterpolation(float input) {
        // An input below the last one continues from the values reached so far.
        if (input < lastInput) {
            // The offsets add up over every wrap, so the position keeps growing along the curve
            // while the returned value is made relative to where the wrap began.
            inputOffset += lastInput;
            outputOffset += lastOutput;
            finished = false;
        }
        // Returns the last value when finished.
        if (finished) {
            return lastOutput;
        }
        lastInput = input;
        input += inputOffset;

        int segmentIndex = this.segmentIndex;
        // Advance the segment if needed; positions can move past several segments at once.
        if ((segmentIndex < inputs.length) && (input > inputs[segmentIndex])) {
            do {
                segmentIndex = ++this.segmentIndex;
            } while (segmentIndex < inputs.length && !(inputs[segmentIndex] > input));
            // Holds the vertex that starts the current segment; it changes only when the index
            // advances.
            this.lastSegmentIndex = segmentIndex - 1;
        }

        float segmentPosition;
        // Before the first vertex the curve runs from (0,0) to (inputs[0], outputs[0]); e.g.
        // inputs[0]=0.5, outputs[0]=0.2, input 0.25 gives 0.1 before the offset is taken off.
        if (segmentIndex == 0) {
            segmentPosition = (input / inputs[0] * outputs[0]) - outputOffset;
        } else if (segmentIndex == inputs.length) {
            // Past the last vertex the curve runs on to (1,1), so the arrays need not contain the
            // end point.
            segmentPosition = (((input - inputs[lastSegmentIndex]) / (1.0f - inputs[lastSegmentIndex])) * (1.0f - outputs[lastSegmentIndex]) + outputs[lastSegmentIndex]) - outputOffset;
        } else {
            segmentPosition = (((input - inputs[lastSegmentIndex]) / (inputs[segmentIndex] - inputs[lastSegmentIndex])) * (outputs[segmentIndex] - outputs[lastSegmentIndex]) + outputs[lastSegmentIndex]) - outputOffset;
        }
        return lastOutput = segmentPosition;
    }
}
