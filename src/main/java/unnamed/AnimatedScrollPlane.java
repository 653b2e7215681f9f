/*
 * A FilteredList that slides into place. reset sets the vertical offset to the screen width, and
 * each paint draws at the current offset and then halves its distance to start. For example, from
 * 240 the offset goes 240, 120, 60, 30 on successive frames.
 */
package unnamed;

public class AnimatedScrollPlane extends FilteredList {
    
    int start;
    protected int current;

    public AnimatedScrollPlane(int[] enumValues, String[] labelSet, int[] filterFlags,
                               int[] valueSources, SoftButton softButton, ItemSource itemSource) {
        super(enumValues, labelSet, filterFlags, valueSources, softButton, itemSource);
    }

    public void animateStep() {
        int step = (current-start);
        if(step < 0)
            step *= -1 ;
        if(current != start) {
            if(current > start)
                current -= step >> 1;
            else
                current += step >> 1;
        }
    }
    
    public void reset() {
        start = 0;
        current = DeviceProfile.screenWidth;
    }

    public void paint(Graphics2 graphics, boolean touched, StackCanvas canvas) {
        graphics.translate(0, current);
        animateStep();
        super.paint(graphics, touched, canvas);
    }

}
