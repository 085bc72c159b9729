package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One article line: the values of its columns. Equality is identity.
 */
public class ArticleLineInfo extends AIndexInfo {

    private List<IndexInfo> indexInfos = new ArrayList<>();

    public ArticleLineInfo() {
    }

    public ArticleLineInfo(final String pId, final int pNumPage) {
        super(pId, pNumPage);
    }

    public List<IndexInfo> getIndexInfos() {
        return indexInfos;
    }

    public void setIndexInfos(final List<IndexInfo> pIndexInfos) {
        this.indexInfos = pIndexInfos;
    }

    public IndexInfo getIndexInfoByID(final String pId) {
        return indexInfos.stream().filter(i -> pId != null && pId.equals(i.getId())).findFirst().orElse(null);
    }

    public void addIndexInfo(final IndexInfo pIndexInfo) {
        indexInfos.add(pIndexInfo);
    }

    /**
     * Mean of the vertical centres of the values.
     */
    @JsonIgnore
    public double getAverageVerticalPosition() {
        return placedValues().stream().mapToDouble(i -> i.getValue().getRectangle().getCenter().getY()).average().orElse(0);
    }

    /**
     * Number of values standing in the column of their marker.
     */
    @JsonIgnore
    public int getNbAlignedValueWithMarker() {
        return (int) indexInfos.stream().filter(i -> i.getMarker() != null && i.getValue() != null
                && RectangleUtils.isAlmostAligned(i.getMarker().getRectangle(), i.getValue().getRectangle())).count();
    }

    /**
     * Mean vertical distance between the centres of neighbouring values, left to right: the smaller, the straighter
     * the line. -1 when the line is inconsistent: two values overlap horizontally, or the values are not in the left
     * to right order of their markers.
     */
    @JsonIgnore
    public double getAverageGap() {
        final List<IndexInfo> values = placedValues();
        values.sort(Comparator.comparingDouble(i -> i.getValue().getRectangle().getX1()));
        double gaps = 0;
        for (int i = 1; i < values.size(); i++) {
            final Rectangle left = values.get(i - 1).getValue().getRectangle();
            final Rectangle right = values.get(i).getValue().getRectangle();
            final Rectangle leftMarker = markerRectangle(values.get(i - 1));
            final Rectangle rightMarker = markerRectangle(values.get(i));
            if (right.getX1() < left.getX2()
                    || leftMarker != null && rightMarker != null && rightMarker.getX1() < leftMarker.getX1()) {
                return -1.0;
            }
            gaps += Math.abs(right.getCenter().getY() - left.getCenter().getY());
        }
        return values.size() > 1 ? gaps / (values.size() - 1) : 0;
    }

    /**
     * Normalises the text of every value as its type says.
     */
    public void formatIndexInfo() {
        indexInfos.forEach(IndexInfo::format);
    }

    private List<IndexInfo> placedValues() {
        return indexInfos.stream().filter(i -> i.getValue() != null && i.getValue().getRectangle() != null
                && !i.getValue().getRectangle().isNullRectangle()).collect(Collectors.toList());
    }

    private static Rectangle markerRectangle(final IndexInfo pInfo) {
        return pInfo.getMarker() != null ? pInfo.getMarker().getRectangle() : null;
    }
}
