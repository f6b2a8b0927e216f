/*
 * Extends ArrayList with reverse(), which returns a new list holding the same elements, last
 * first.
 */
package com.velvitec.medievalandroid;

import java.util.ArrayList;

public class NSMutableArray<E> extends ArrayList<E>{
	
	public NSMutableArray<E> reverse(){
		NSMutableArray<E> reversed = new NSMutableArray<E>();
		for(int i = this.size() - 1; i != -1; i--){
			reversed.add(this.get(i));
		}
		return reversed;
	}

}
