package com.cydevia.alm.qcentre.report.scoreboard;

import java.io.PrintWriter;

/**
 * View part (section, score card, type data) interface
 * 
 *
 */
public interface IViewPart {
	
	/**
	 * Executes with respect to its type
	 * 
	 * @param writer
	 */
	public void execute(PrintWriter writer);	
	
}
