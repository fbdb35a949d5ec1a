package com.zallador.app.tn.charting.query.common;

import com.wm.data.IData;

/**
 * Builds the data of a chart from the inputs of a chart query.
 */
public interface IChartOutputBuilder {

	/**
	 * Each implementation casts inputs to the BuildInputs subclass of its own chart.
	 */
	IData build(BuildInputs inputs) throws Exception;
}
