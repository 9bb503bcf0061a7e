/*
 * A Path that also records each moveTo, lineTo and quadTo as a float array, so the segments can be
 * stored with Java serialization and replayed later. Path is not Serializable, so only the record
 * list is written. The geometry has to be rebuilt by replaying the records.
 */
package coloring.book.engine;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable {
    private ArrayList<float[]> myPathPoints;

    public SerializablePath() {
        super();
        myPathPoints = new ArrayList<>();
    }

    public SerializablePath(final SerializablePath p) {
        super(p);
        // The copy shares the same record list, so segments added to either path show up in both.
        myPathPoints = p.myPathPoints;
    }

    @Override
    public void reset() {
        super.reset();
        myPathPoints.clear();
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        addPathPoints(new float[] { x1, y1, x2, y2, 2});
        super.quadTo(x1, y1, x2, y2);
    }

    @Override
    public void moveTo(float x, float y) {
        addPathPoints(new float[] { x, y, 0 });
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        addPathPoints(new float[] { x, y, 1, 1});
        super.lineTo(x, y);
    }

    /**
     * Records one path segment; the array length tells its kind when the path is rebuilt.
     * @param pathPoints array for add
     */
    public void addPathPoints(float[] pathPoints) {
        myPathPoints.add(pathPoints);
    }


    /**
     * Rebuilds the geometry through the super methods, which do not record again. The first record
     * becomes the start point, and both it and the last record are removed from the list for good.
     * An empty list makes remove(0) throw IndexOutOfBoundsException.
     */
    public void loadPathPointsAsQuadTo() {
        super.reset();
        float[] startPoint = myPathPoints.remove(0);
        if (myPathPoints.size() > 0) {
            myPathPoints.remove(myPathPoints.size()-1);
        }
        super.moveTo(startPoint[0], startPoint[1]);
        for (int i = 0; i < myPathPoints.size(); i++) {
            float[] d = myPathPoints.get(i);
            if (d.length == 5) {
                super.quadTo(d[0], d[1], d[2], d[3]);
            } else if (d.length == 4) {
                super.lineTo(d[0], d[1]);
            } else {
                super.moveTo(d[0], d[1]);
            }
        }
    }
}
