/*
 * Plain data holder for a badge's id, name, level and score.
 */
package com.melvera.redkangaroo.teacher.model;

public class Badge {
	
	public int id;
	
	public String name;
	
	public int level;
	
	public int score;

}
