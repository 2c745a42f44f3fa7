package com.pelrinor.util.draggable;

/**
 * DraggableGridView子项换位的回调: 原在oldIndex的子项移到了newIndex
 */
public interface OnRearrangeListener {
	public void onRearrange(int oldIndex, int newIndex);
}
