package com.garravo.keyboard;

/**
 * 触屏各项参数测量类。
 * 
 */
final class TouchMetrics {
    
    /** 按键子串 */
    private String label;
    /** 按键中心横坐标 */
    private float x;
    /** 按键中心纵坐标 */
    private float y;
    /** 触屏面积大小 */
    private float size;

    /**
     * 设置按键子串。<br>
     * 
     * @param label
     *            按键子串。
     */
    final void setLabel(String label) {
        // This is a plain value holder without checks. label may be null, and unset floats read
        // 0.0f.
        this.label = label;
    }

    /**
     * 获得按键子串。<br>
     * 
     * @return 按键子串。
     */
    final String getLabel() {
        return label;
    }

    /**
     * 设置按键中心横坐标。<br>
     * 
     * @param x
     *            按键中心横坐标。
     */
    final void setX(float x) {
        // x and y are the key centre, in whatever coordinates the caller uses.
        this.x = x;
    }

    /**
     * 获得按键中心横坐标。<br>
     * 
     * @return 按键中心横坐标。
     */
    final float getX() {
        return x;
    }

    /**
     * 设置按键中心纵坐标。<br>
     * 
     * @param y
     *            按键中心纵坐标。
     */
    final void setY(float y) {
        this.y = y;
    }

    /**
     * 获得按键中心纵坐标。<br>
     * 
     * @return 按键中心纵坐标。
     */
    final float getY() {
        return y;
    }

    /**
     * 设置触屏面积大小。<br>
     * 
     * @param size
     *            触屏面积大小。
     */
    final void setSize(float size) {
        // size is kept as given, with no range check.
        this.size = size;
    }

    /**
     * 获得触屏面积大小。<br>
     * 
     * @return 触屏面积大小。
     */
    final float getSize() {
        return size;
    }
}
