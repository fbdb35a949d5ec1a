package com.zallador.app.tn.eda.processors;

/**
 * Receives the commands of an event processor.
 */
public interface IEventProcessorCommandReceiver {

	/**
	 * Takes an array of contexts, so one call can act on several events.
	 */
	void action(EventProcessorCommandContext[] ctx) throws Exception;
}
