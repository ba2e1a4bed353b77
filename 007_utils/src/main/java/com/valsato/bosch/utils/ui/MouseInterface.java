package com.valsato.bosch.utils.ui;

import java.awt.Point;

/**
 * Represents a positioning device controlled by the user
 * used to point on an position of the screen.
 */
public interface MouseInterface {

  /**
   * Get an current absolute position of the device.
   *
   * @return the position of the device
   */
  Point getMousePosition();

  /**
   * Set the position of the device, measured in pixels.
   *
   * @param point absolute position measured in pixels
   */
  void setMousePosition(Point point);
}
