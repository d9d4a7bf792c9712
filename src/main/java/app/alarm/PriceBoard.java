/*
 * Keeps the market summary entries, per-symbol quote records and a keyed table of float values for
 * a chart host. Entries and quotes arrive from a DataReader in fixed layouts with integer-scaled
 * prices. Each price update is written straight to priceboard.dat, which load reads back in the
 * same field order. The slot table holds key and float-bit pairs in one int array, sized on read
 * and then changed only in place.
 */
package app.alarm;

import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.ObjectStack;
import app.util.AppUtil;

public class PriceBoard {
    public int dateCode;
    public ObjectStack items = new ObjectStack();
    /**
     * Names for entry indexes 1 to 9, filled by readPriceEntry; empty strings until then.
     */
    public String[] labels = new String[9];
    // Pairs of (key, float bits) stored side by side
    public int[] slotValues = null;
    /**
     * Number of valid pairs in slotValues; the array may be longer than twice this.
     */
    public int slotCount = 0;
    ChartState host = null;

    public PriceBoard(ChartState state) {
	System.currentTimeMillis();
	this.labels[0] = "";
	this.labels[1] = "";
	this.labels[2] = "";
	this.labels[3] = "";
	this.labels[4] = "";
	this.labels[5] = "";
	this.labels[6] = "";
	this.labels[7] = "";
	this.labels[8] = "";
	this.host = state;
    }

    /**
     * Prices are scaled by 1000 (25500 becomes 25.5) and volumes are taken raw. A count outside 0
     * to 5000 skips the whole block, and an unknown or zero-id record stops the loop with the rest
     * of the stream unread.
     */
    public void readRecords(DataReader in) {
	int count = in.readInt();
	if (count < 0 || count > 5000) return;
	for (int i = 0; i < count; i++) {
	    RecordView entry = this.lookupRecord(in.readInt(), null);
	    if (entry == null) break;
	    if (entry.getId() == 0) break;

	    entry.setHigh(in.readInt()/1000f);
	    entry.setLow(in.readInt()/1000f);
	    entry.setBidPrice1(in.readInt()/1000f);
	    entry.setBidVolume1(in.readInt());
	    entry.setBidPrice2(in.readInt()/1000f);

	    entry.setBidVolume2(in.readInt());
	    entry.setBidPrice3(in.readInt()/1000f);
	    entry.setBidVolume3(in.readInt());
	    entry.setAskPrice1(in.readInt()/1000f);

	    entry.setAskVolume1(in.readInt());
	    entry.setAskPrice2(in.readInt()/1000f);
	    entry.setAskVolume2(in.readInt());
	    entry.setAskPrice3(in.readInt()/1000f);

	    entry.setAskVolume3(in.readInt());
	    entry.setPrice(in.readInt()/1000f);
	    entry.setTradeVolume(in.readInt());

	    entry.setChange(in.readInt()/1000f);
	    entry.setVolume(in.readInt());

	    entry.setSlot(268435455); //0xFFFFFFF
	}
    }

    // Packs day, month and year of a ten-character date string as year << 16 | month << 8 | day
    public int parseDateCode(String dateStr) {
	// The characters at positions 2 and 5 are never checked, and digits are converted by
	// subtracting '0' with no validation. Null or short input gives 0.
	if (dateStr != null && dateStr.length() >= 10) {
	    int day = (dateStr.charAt(0) - 48) * 10 + (dateStr.charAt(1) - 48);
	    int mon = (dateStr.charAt(3) - 48) * 10 + (dateStr.charAt(4) - 48);
	    int yr = (dateStr.charAt(6) - 48) * 1000 + (dateStr.charAt(7) - 48) * 100 + (dateStr.charAt(8) - 48) * 10 + (dateStr.charAt(9) - 48);
	    // Day takes the low 8 bits, month bits 8 to 15 and year the bits above, so later dates
	    // give larger codes.
	    return day | mon << 8 | yr << 16;
	} else {
	    return 0;
	}
    }

    /**
     * Linear search on the index field; a missing index gets a new entry appended, so this never
     * returns null.
     */
    public Fundamentals findEntry(int code) {
	for (int i = 0; i < this.items.size(); i++) {
	    Fundamentals item = (Fundamentals)this.items.get(i);
	    if (item.index == code) return item;
	}
	Fundamentals f = new Fundamentals();
	f.index = code;
	this.items.push(f);
	return f;
    }

    /**
     * Reads the fields in the order save writes them, but id is looked up from the code through
     * the host's symbol index instead of being stored.
     */
    public void load() {
      DataReader in = FileStore.read(DataPaths.dataDir, "priceboard.dat");
      if (in != null) {
	int ver = in.readInt();
	if (ver < 4) return;

	int count = in.readInt();
	// Cleared only after the version check, so an old file leaves the current entries in place.
	this.items.clear();
	for (int i = 0; i < count; i++) {
	    Fundamentals f = new Fundamentals();
	    f.stamp = in.readLong();
	    f.code = in.readString();
	    f.id = host.symbolIndex.findNameOffset(f.code);
	    f.index = in.readInt();
	    f.current = in.readFloat();
	    f.reference = in.readFloat();
	    f.auxValue = in.readFloat();
	    f.advances = in.readInt();
	    f.declines = in.readInt();
	    f.unchanged = in.readInt();
	    f.ceilings = in.readInt();
	    f.floors = in.readInt();
	    f.volume = in.readInt();
	    f.turnover = in.readInt();
	    f.status = in.readInt();
	    f.change = in.readFloat();
	    f.savedDate = in.readString();
	    // Other indexes are still read so the stream stays aligned for the record block that
	    // follows.
	    if (f.index != 1 && f.index != 2) continue;
	    this.items.push(f);
	}
	RecordView.readRecords(in);
      }
    }

    /**
     * The field order must match load exactly, or every later value and the record block will be
     * misread.
     */
    public void save() {
      DataWriter out = new DataWriter(10000);
      int ver = 4;
      out.writeInt(ver);
      out.writeInt(this.items.size());
      for (int i = 0; i < this.items.size(); i++) {
	  Fundamentals item = (Fundamentals)this.items.get(i);
	  out.writeLong(item.stamp);
	  out.writeString(item.code);
	  out.writeInt(item.index);
	  out.writeFloat(item.current);
	  out.writeFloat(item.reference);
	  out.writeFloat(item.auxValue);
	  out.writeInt(item.advances);
	  out.writeInt(item.declines);
	  out.writeInt(item.unchanged);
	  out.writeInt(item.ceilings);
	  out.writeInt(item.floors);
	  out.writeInt(item.volume);
	  out.writeInt(item.turnover);
	  out.writeInt(item.status);
	  out.writeFloat(item.change);
	  out.writeString(item.savedDate);
      }
      RecordView.writeRecords(out);
      FileStore.write(out, DataPaths.dataDir, "priceboard.dat");
    }

    /**
     * The date code is updated before the index check, so an index outside 1 to 20 still changes
     * dateCode. Prices arrive scaled by 100 and turnover by 10.
     */
    public void readPriceEntry(DataReader in) {
	String name = in.readString();
	String date = in.readString();
	this.dateCode = parseDateCode(date);
	int idx = in.readInt();
	if (idx < 1 || idx > 20) return;
	// labels holds only nine names, so indexes 10 to 20 update their entry but no label.
	if (idx <= this.labels.length) this.labels[idx-1] = name;
	Fundamentals item = findEntry(idx);
	item.code = name;
	int prevStatus = item.status;
	item.current = in.readInt()/100.0f;
	item.reference = in.readInt()/100.0f;
	item.auxValue = in.readInt()/100.0f;
	item.advances = in.readInt();
	item.declines = in.readInt();
	item.unchanged = in.readInt();
	item.ceilings = in.readInt();
	item.floors = in.readInt();
	item.volume = in.readInt();
	item.turnover = in.readInt()/10;
	item.status = in.readInt();
	item.dateText = date;
	// For example, current 1050.25 and reference 1040.0 give a change of 10.25.
	item.change = item.current - item.reference;
	// Compares with the status held before this read.
	item.statusChanged = prevStatus != item.status;
	item.savedDate = date;
	int count = in.readInt();
	if (count < 0 || count > 10000) return;
	byte[] data = in.getBuffer();
	// Each record takes a fixed nameLength plus 72 bytes.
	int entryLen = RecordView.nameLength + 72;
	int pos = 0;
	int i = 0;
	while (i < count) {
	    // Marking, then resetting and skipping entryLen, moves the stream exactly one record on,
	    // whether or not the name was found and however much readFrom consumed.
	    in.mark();
	    pos = in.getPosition();
	    if (data[pos] == 65 && data[pos+1] == 67 && data[pos+2] == 66) AppUtil.logTrace("000");

	    // Looks the record up by the name bytes at the current position; null means unknown and
	    // the record is skipped.
	    RecordView rec = readRecord(idx, data, in.getPosition());
	    if (rec != null){
		if (rec.getName().equalsIgnoreCase("CTG")) AppUtil.logTrace("aaa");
		in.skip(RecordView.nameLength);
		rec.readFrom(in);
	    }

	    in.reset();
	    in.skip(entryLen);
	    i++;
	}
	// Every accepted update is written to disk at once.
	save();
    }

    /**
     * Returns false when entry 1 or 2 has status 3 or below. Through findEntry, a call creates
     * either entry if it is missing.
     */
    public boolean hasEnoughStock() {
	for (int i = 1; i <= 2; i++) {
	    Fundamentals f = this.findEntry(i);
	    if (f != null && f.status <= 3) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Each pair takes 8 bytes, so a count larger than the bytes left divided by 8 is ignored and
     * the old slots are kept. host.dirty is cleared even then.
     */
    public void readSlotValues(DataReader in) {
	int count = in.readInt();
	this.host.dirty = false;
	int remaining = in.getBuffer().length - in.getPosition();
	if (count > remaining / 8) return;
	if (count > 0) {
	    if (this.slotValues == null || this.slotValues.length < count << 1) {
		// Shift binds more loosely than plus, so count 50 allocates (50 + 200) * 2 = 500 ints.
		this.slotValues = new int[count + 200 <<1];
	    }
	    this.slotCount = count;
	    for (int i = 0; i < count; i++) {
		int slot = in.readInt();
		if (slot == 37) slot = 37;
		int fval = in.readInt();
		this.slotValues[i<<1] = slot;
		// For example, 12345 is stored as the bits of 12.345f.
		this.slotValues[(i<<1)+1] = Float.floatToIntBits(fval/1000.0f);
	    }
	}
    }
    public RecordView lookupRecord(int id, RecordView tmp) {
	return RecordView.findById(id, tmp);
    }

    public RecordView readRecord(int idx, byte[] data, int pos) {
	return RecordView.findByBytes(data, pos);
    }

    public RecordView lookupRecordByName(String name, RecordView tmp) {
	int id = this.host.symbolIndex.findNameOffset(name);
	return lookupRecord(id, tmp);
    }

    /**
     * idx is not used; the lookup is by label alone.
     */
    public RecordView lookupRecordByLabel(int idx, String label, RecordView tmp) {
	return RecordView.findByName(label, tmp);
    }

    public Fundamentals findEntryByName(String code) {
	for (int i = 0; i < this.items.size(); i++) {
	    Fundamentals item = (Fundamentals)this.items.get(i);
	    if (item.code.equalsIgnoreCase(code)) return item;
	}
	return null;
    }

    public int getDateCode() {
	return this.dateCode;
    }

    /**
     * Only updates an existing key, the first match if there are duplicates; an unknown key is
     * ignored and nothing is added.
     */
    public void setSlotValue(int key, float value) {
	if (this.slotValues == null) return;
	for (int i = 0; i < this.slotCount; i++) {
	    if (this.slotValues[i<<1] != key) continue;
	    this.slotValues[(i<<1)+1] = Float.floatToIntBits(value);
	    return;
	}
    }

    /**
     * A missing key or an unread table gives 0, the same as a stored zero.
     */
    public float getSlotValue(int key) {
	if (this.slotValues == null) return 0.0f;
	for (int i = 0; i < this.slotCount; i++) {
	    if (this.slotValues[i<<1] != key) continue;
	    int bits = this.slotValues[(i<<1)+1];
	    return Float.intBitsToFloat(bits);
	}
	return 0.0f;
    }

    public int getEntryCount() {
	return this.items.size();
    }

    /**
     * idx is a position in items, not the entry's index field.
     */
    public Fundamentals getEntry(int idx) {
	if (idx < 0 || idx >= this.items.size()) return null;
	return (Fundamentals)this.items.get(idx);
    }
}
