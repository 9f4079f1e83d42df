package com.garravo.keyboard;

/**
 * 记录触屏事件Touch-Samples的各项参数。<br>
 * 
 */
final class TouchSample {

    /** 按键字符 */
    private String text;
    /** 按键中心横坐标 */
    private float xPosition;
    /** 按键中心纵坐标 */
    private float yPosition;
    /** 手指覆盖面积 */
    private float touchSize;
    /** 手指覆盖面积的长轴 */
    private float touchMajor;
    /** 手指覆盖面积的短轴 */
    private float touchMinor;
    /** 手指横向速度 */
    private float velocityX;
    /** 手指纵向速度 */
    private float velocityY;
    /** 觸摸壓力強度 */
    private float pressure;
    /** 手指方向 */
    private float orientation;

    /**
     * Set按键字符。<br>
     * 
     * @param text
     *            按键字符。
     */
    final void setText(String text) {
        // This is a plain value holder with no checks. text may be null and every float is kept as
        // given. Unset fields read as null and 0.0f.
        this.text = text;
    }

    /**
     * Get按键字符。<br>
     * 
     * @return 按键字符。
     */
    final String getText() {
        return text;
    }

    /**
     * Set按键中心横坐标。<br>
     * 
     * @param xPosition
     *            按键中心横坐标。
     */
    final void setXPosition(float xPosition) {
        // The x and y positions are the key centre, in whatever unit and origin the caller passes.
        this.xPosition = xPosition;
    }

    /**
     * Get按键中心横坐标。<br>
     * 
     * @return 按键中心横坐标。
     */
    final float getXPosition() {
        return xPosition;
    }

    /**
     * Set按键中心纵坐标。<br>
     * 
     * @param yPosition
     *            按键中心纵坐标。
     */
    final void setYPosition(float yPosition) {
        this.yPosition = yPosition;
    }

    /**
     * Get按键中心纵坐标。<br>
     * 
     * @return 按键中心纵坐标。
     */
    final float getYPosition() {
        return yPosition;
    }

    /**
     * Set手指覆盖面积。<br>
     * 
     * @param touchSize
     *            手指覆盖面积。
     */
    final void setTouchSize(float touchSize) {
        this.touchSize = touchSize;
    }

    /**
     * Get手指覆盖面积。<br>
     * 
     * @return 手指覆盖面积。
     */
    final float getTouchSize() {
        return touchSize;
    }

    /**
     * Set手指覆盖面积的长轴。<br>
     * 
     * @param touchMajor
     *            手指覆盖面积的长轴。
     */
    final void setTouchMajor(float touchMajor) {
        // Major and minor axes are stored independently; nothing keeps major at least as large as
        // minor.
        this.touchMajor = touchMajor;
    }

    /**
     * Get手指覆盖面积的长轴。<br>
     * 
     * @return 手指覆盖面积的长轴。
     */
    final float getTouchMajor() {
        return touchMajor;
    }

    /**
     * Set手指覆盖面积的短轴。
     * 
     * @param touchMinor
     *            手指覆盖面积的短轴。
     */
    final void setTouchMinor(float touchMinor) {
        this.touchMinor = touchMinor;
    }

    /**
     * Get手指覆盖面积的短轴。
     * 
     * @return 手指覆盖面积的短轴。
     */
    final float getTouchMinor() {
        return touchMinor;
    }

    /**
     * Set手指横向速度。<br>
     * 
     * @param velocityX
     *            手指横向速度。
     */
    final void setVelocityX(float velocityX) {
        // Velocities keep the caller's sign and units.
        this.velocityX = velocityX;
    }

    /**
     * Get手指横向速度。<br>
     * 
     * @return 手指横向速度。
     */
    final float getVelocityX() {
        return velocityX;
    }

    /**
     * Set手指纵向速度。<br>
     * 
     * @param velocityY
     *            手指纵向速度。
     */
    final void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    /**
     * Get手指纵向速度。
     * 
     * @return 手指纵向速度。
     */
    final float getVelocityY() {
        return velocityY;
    }

    /**
     * Set觸摸壓力強度。<br>
     * 
     * @param pressure
     *            觸摸壓力強度。
     */
    final void setPressure(float pressure) {
        // Pressure is not clamped to any range.
        this.pressure = pressure;
    }

    /**
     * Get觸摸壓力強度。<br>
     * 
     * @return 觸摸壓力強度。
     */
    final float getPressure() {
        return pressure;
    }

    /**
     * Set手指方向。<br>
     * 
     * @param orientation
     *            手指方向。
     */
    final void setOrientation(float orientation) {
        this.orientation = orientation;
    }

    /**
     * Get手指方向。<br>
     * 
     * @return 手指方向。
     */
    final float getOrientation() {
        return orientation;
    }

}
