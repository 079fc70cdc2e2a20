package org.ujac.chart;

public interface Chart {
}
