package com.zallador.app.tn.charting.query.common;

/**
 * The inputs of a chart query, handed to an {@link IChartOutputBuilder}; each chart's builder
 * takes the subclass it needs.
 */
public class BuildInputs {
}
