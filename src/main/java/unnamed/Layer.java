package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Row (layer) in a ListWidget — represents a horizontal band of cells with its size,
 * margins and the cells it contains. Rows are linked through {@link #next}.
 */
public final class Layer {
	private short kind;
	short attr;
	public Stat[] cells;
	protected int minX;
	protected int minY;
	public byte index;
	protected int posX;
	protected int posY;
	public Layer next;
	public ListWidget owner;
	public byte state;

	public Layer(ListWidget owner, byte index) {
		this.owner = owner;
		this.index = index;
	}

	// Resolves a packed spec short into pixels for the given axis. Bits [12..14] select a fixed
	// value, a percentage of the available size, or a delta/ratio of a base size from limitFor.
	// Unresolvable specs give Short.MIN_VALUE.
	protected int resolveValue(short spec, int axis) {
		int result = Short.MIN_VALUE;
		// Bits 12-14 choose the mode. Mode 0x3000 has no case and yields Short.MIN_VALUE.
		switch (spec & /*0x7000*/28672) {
			case /*0x0000*/0: // low 12 bits = value
				// Example: spec 0x0030 gives 48 px.
				result = spec & /*0x0FFF*/4095;
				break;
			case /*0x1000*/4096: // low 12 bits = negated value
				result = -(spec & /*0x0FFF*/4095);
				break;
			case /*0x2000*/8192: { // percentage
				// Example: spec 0x2032 means 50 percent.
				int percent = spec & /*0x00FF*/255;
				if (axis == 1) {
					int remaining = owner.viewportHeight;  // height left after all rows that are not percentage rows
					if (remaining < 0) break;
					Layer prev = owner.rows;
					for (int i = 0; i < owner.rowCount;
					     i++, prev = prev.next) {
						// Subtracts every row that is not a percentage row, including rows sized
						// by their cells. If any of those heights is still unknown (<= 0), the
						// spec stays unresolved for a later phase. Example: viewport 300 with 100
						// px of fixed rows makes 50% equal 100.
						if (prev.kind == -1 || (prev.kind & /*0x7000*/28672) != /*0x2000*/8192) {
							if (prev.minY <= 0) return result;
							remaining -= prev.minY;
						}
					}
					result = remaining * percent / 100;  // percent of the remaining height
				} else result = owner.widthLimit * percent / 100;
				break;
			}
			case /*0x4000*/16384: // +delta off chosen limitFor
				result = limitFor(spec) + (spec & /*0x00FF*/255);
				break;
			case /*0x5000*/20480: // -delta off chosen limitFor
				result = limitFor(spec) - (spec & /*0x00FF*/255);
				break;
			case /*0x6000*/24576: // delta/10 of chosen limitFor
				// Example: a base of 320 with 5 gives 320 * 5 / 10 = 160.
				result = limitFor(spec) * (spec & /*0x00FF*/255) / 10;
				break;
			case /*0x7000*/28672: // delta/100 of chosen limitFor
				result = limitFor(spec) * (spec & /*0x00FF*/255) / 100;
				break;
			default:
				break;
		}
		return result;
	}

	// Walks the cells looking for the first widget with attr 0x61 == 0 and alignX == 1,
	// then hands it to owner.setFocus(w). Only done when state == 0.
	public void activateFirst() {
		if (state == 0) {
			for (int i = 0; i < cells.length; ++i) {
				for (int j = 0; j < cells[i].modifiers.length; ++j) {
					if (cells[i].modifiers[j].readValue(/*0x61*/97) == 0 &&
							cells[i].modifiers[j].alignX == 1) {
						owner.setFocus(cells[i].modifiers[j]);
						return;
					}
				}
			}
		}
	}

	// Computes the row's size for the given layout phase (phase 0 resets all values first).
	// An inactive row (state 2) gets a 1x1 size without laying out its cells.
	protected void layout(int phase) {
		if (phase == 0) {
			// Short.MIN_VALUE marks every value as unresolved, so the minX < 0 and minY < 0 checks
			// below recompute them.
			minX = Short.MIN_VALUE;
			minY = Short.MIN_VALUE;
			posX = Short.MIN_VALUE;
			posY = Short.MIN_VALUE;
		}
		if (state == 2) {
			posY = 1;
			posX = 1;
			minY = 1;
			minX = 1;
		} else {
			if (minX < 0) {
				minX = owner.originX - (owner.isScrollable() ? owner.extraCount : 0);
				if (minX != Short.MIN_VALUE) {
					posX = minX - ListWidget.extractBitsPair(attr, /*0*/0, 4, 15);  // minus the horizontal margin
				}
			}
			// kind -1 means there is no height spec, and the height comes from the cells further
			// down.
			if (minY < 0 && kind != -1) {
				minY = resolveValue(kind, 1); // height from the packed spec short
				if (minY != Short.MIN_VALUE) {
					posY = minY - ListWidget.extractBitsPair(attr, /*1*/1, 4, 15);  // minus the vertical margin
				}
			}
			// lay out every cell of this row
			for (int i = 0; i < cells.length; ++i) {
				cells[i].update(phase);
			}
			// Without a height spec, the height follows from the cells
			if (minY < 0 && kind == -1) {
				int baseShort = Short.MIN_VALUE;
				for (int i = 0; i < cells.length; ++i) {
					Stat cell = cells[i];
					if (cell.baseValue < 0) {    // cell size unknown -> walk its widgets
						// Phase 0 cannot measure the cells, so the height stays unresolved until a
						// later phase.
						if (phase == 0) {  // cannot be resolved in the reset phase
							baseShort = Short.MIN_VALUE;
							break;
						}
						int yOffset = ListWidget.extractBitsPair(cell.statId, 1, 4, 15);  // vertical margin of the cell
						for (int j = 0; j < cell.modifiers.length; ++j) {
							Widget widget = cell.modifiers[j];
							// Ignores widgets whose height is unknown, widgets spanning several
							// cells, and widgets whose attr 0x61 is 2.
							if (widget.posY >= 0 && widget.span <= 1 && widget.readValue(/*0x61*/97) != 2)
							{
								if (baseShort < widget.posY + yOffset) {
									baseShort = widget.posY + yOffset;
								}
							}
						}
					} else if (baseShort < cell.baseValue) {    // cell size already known
						baseShort = cell.baseValue;
					}
				}
				// If no cell gives a height, posY and minY stay negative, so the next phase tries
				// again.
				if (baseShort >= 0) {
					posY = baseShort;
					minY = posY + ListWidget.extractBitsPair(attr, /*1*/1, 4, 15);  // plus the vertical margin
				}
			}
		}
	}

	// Deserializes a single row: [short kind][short attr][u8 cellCount], followed by the cells.
	public void read(DataInputStream in) throws IOException {
		this.kind = in.readShort();
		this.attr = in.readShort();
		int cellCount = in.readUnsignedByte();
		this.cells = new Stat[cellCount];
		for (byte i = 0; i < cellCount; ++i) {
			this.cells[i] = new Stat(this, i);
			this.cells[i].read(in);
		}
	}

	// Maps bits [8..11] of a packed spec to a base pixel size; unknown selectors give 0.
	protected int limitFor(int spec) {
		// The 480 default is used only by selector 0x0400. Example: fontSize 16 gives 464.
		// Selector 0x0500 falls to default and gives 0.
		int result = /*480*/480;
		int subtract;
		switch (spec & /*0x0F00*/3840) {
			case /*0x0000*/0: // 24 px
				return 24;
			case /*0x0100*/256: // 20 px
				return 20;
			case /*0x0200*/512: // 320 px
				return 320;
			case /*0x0300*/768: // 480 px
				return 480;
			case /*0x0400*/1024: // 480 px minus owner.fontSize
				subtract = owner.fontSize;
				break;
			case /*0x0600*/1536:
				return owner.heightLimit;
			case /*0x0700*/1792:
				return owner.widthLimit;
			case /*0x0800*/2048:
				return owner.viewportHeight;
			case /*0x0900*/2304: // originX optionally minus extraCount
				result = owner.originX;
				if (owner.isScrollable()) {
					subtract = owner.extraCount;
				} else subtract = 0;
				break;
			default:
				return 0;
		}

		return result - subtract;
	}

	// Appends count - 1 deep copies of this row after it, in order, linking them into the
	// owner's row list, and marks the owner's layout as dirty.
	public void cloneChain(int count) {
		// The original becomes index 0 and the clones take indexes 1..count-1. Each clone is
		// linked after the previous one, so the rows that followed this one come after the whole
		// chain. Example: count 3 gives this, clone 1, clone 2, then the old next row.
		index = 0;
		Layer last = this;
		// A count of 1 or less adds no rows but still sets layoutDirty.
		for(byte i = 1; i < count; ++i) {
			Layer clone = new Layer(owner, i);
			clone.attr = this.attr;
			clone.kind = this.kind;
			clone.cells = new Stat[this.cells.length];

			for(int j = 0; j < cells.length; ++j) {
				clone.cells[j] = cells[j].copy(clone);
			}

			Layer tmp = last.next;
			last.next = clone;
			clone.next = tmp;
			++owner.rowCount;
			last = clone;
		}

		owner.layoutDirty = true;
	}

	// One-shot variant of cloneChain: deep-clones this into a new Layer, links it right after
	// this row, bumps owner.rowCount, and returns the new Layer.
	public Layer cloneOne(int index) {
		Layer clone = new Layer(owner, (byte)index);
		clone.attr = this.attr;
		clone.kind = this.kind;
		clone.cells = new Stat[this.cells.length];

		for(int j = 0; j < cells.length; ++j) {
			clone.cells[j] = cells[j].copy(clone);
		}

		// Unlike cloneChain, this does not set owner.layoutDirty.
		Layer tmp = this.next;
		this.next = clone;
		clone.next = tmp;
		++owner.rowCount;
		return clone;
	}

	/**
	 * Searches all cells and their modifiers in this layer for a widget with the given spec.
	 * @param spec the widget spec to match
	 * @return the widget, or null
	 */
	public Widget findWidget(int spec) {
		// A negative spec never matches and always gives null.
		if (spec >= 0) {
			for(int i = 0; i < this.cells.length; ++i) {
				for(int j = 0; j < this.cells[i].modifiers.length; ++j) {
					if (this.cells[i].modifiers[j].spec == spec) {
						return this.cells[i].modifiers[j];
					}
				}
			}

			return null;
		} else {
			return null;
		}
	}
}
