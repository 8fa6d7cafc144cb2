/*
 * Holds a segment, vertex and position that CalcDistXMLBuilder writes into point attributes and
 * that XYValidateResult builds from a validated point; toString prints them after the indent
 * prefix.
 */
package com.vellatra.cbinfo.util.CBCalc;

public class CalcNode {
  long segment = -1;
  long vertex = -1;
  float position = -1;

  String indent;

  public CalcNode(
        long segment,
        long vertex,
        float position,
        String toStringIndent) {
    this.segment = segment;
    this.vertex = vertex;
    this.position = position;
    this.indent = toStringIndent;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(indent + "CalcNode:");
    s.append(" segment: " + this.segment);
    s.append(" vertex: " + this.vertex);
    s.append(" position: " + this.position);
    return s.toString();
  }
}
