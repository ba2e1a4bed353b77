/*
 * Implements MouseInterface with AWT: it reads the position from the global pointer info and moves
 * the pointer through the supplied Robot, both in screen pixels.
 */
package com.valsato.bosch.utils.ui;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;

public class AwtMouseInterface implements MouseInterface {

  private final Robot robot;

  public AwtMouseInterface(Robot robot) {
    this.robot = robot;
  }

  @Override
  public Point getMousePosition() {

    return MouseInfo.getPointerInfo().getLocation();
  }

  @Override
  public void setMousePosition(Point point) {

    robot.mouseMove(point.x, point.y);
  }
}
