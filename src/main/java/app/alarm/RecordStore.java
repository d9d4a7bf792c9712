/*
 * Keeps two binary stores for market symbols: a table of fixed 32-byte symbol records and one
 * large buffer of per-symbol row slots. loadTable fills the table and writes it to the share-ids
 * file, and loadShareIds reads it back. The name, id and exchange lookups all scan that table.
 * loadCommonData reads the slot buffer from the database file once, mergeRows and fillProduct
 * write and read its slots through findRowSlot, and saveRows writes it back. A separate
 * company-info file is parsed into SymbolInfo items on demand.
 */
package app.alarm;

import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.ui.ObjectStack;
import app.util.AppUtil;

public class RecordStore {
	public static int recordSize = 32;
	public static String companyInfoFile = "company_info.dat";
	public static String databaseFile = "database2.dat";

	/**
	 * Stored in the top byte of the slot file's first int; loadCommonData rejects any file whose
	 * top byte differs.
	 */
	public static int fileMagic = 'J'-64;
	static String shareIdsFile = "share_ids.dat";

	public static int maxRows = 400;
	public static int columnCount = 36;

	/**
	 * ChartSeries objects created by getProductById, searched by id before a new one is made.
	 */
	public ObjectStack rowsCache = new ObjectStack(1000);
	public ObjectStack itemList = new ObjectStack(1000);
	/**
	 * Raw symbol table: per 32-byte record, an int at 0 (the value passed to setExchange), the id
	 * at 4 and a 12-byte zero-padded name at 8.
	 */
	public byte[] data = null;

	/**
	 * idIndex and nameList are parallel lists that getNameById builds from data; loadTable clears
	 * them so they get rebuilt.
	 */
	IntStack idIndex = new IntStack(2000);
	ObjectStack nameList = new ObjectStack(2000);

	/**
	 * Slot file image: an 8-byte header (magic<<24 | slot count, then selectedIndex), then slots
	 * of 6 + maxRows*columnCount bytes.
	 */
	byte[] buffer = null;
	/**
	 * Set only after a successful read, so a missing or bad file is tried again on the next call.
	 */
	boolean commonLoaded = false;

	ChartState session = null;

	public RecordStore(ChartState session) {
		this.session = session;
	}

	public void saveCompanyInfo(DataReader r) {
		// Payloads under 100 bytes are ignored, the same threshold loadItems uses for the stored
		// file.
		if (r == null || r.getLength()<100)
			return;

		DataWriter w = new DataWriter(r.getLength()+20);
		// Leading int that loadItems reads and skips.
		w.writeInt(4);
		w.writeBytes(r.getBuffer(), r.getOffset(), r.getLength());
		FileStore.write(w, DataPaths.dataDir, companyInfoFile);
		session.pageIndex = AppUtil.today();
		// Re-parses the file just written, so itemList matches the new data.
		loadItems();
	}

	/**
	 * Reads straight from the reader's buffer: a count byte, then per entry an id byte and a
	 * zero-terminated name. Only the count byte advances the reader.
	 */
	public void readNames(DataReader r) {
		int nact = r.readByte();
		byte[] data = r.getBuffer();
		int offset = r.getOffset();

		for(int i=0; i<nact; i++) {
			byte id = data[offset++];
			AppUtil.textBuffer.setLength(0);

			while(data[offset] != 0) {
				AppUtil.textBuffer.append((char)data[offset++]);
			}

			String name = AppUtil.textBuffer.toString();
			Fundamentals e = session.dataLoader.findEntry(id);
			e.code = name;
			e.id = session.symbolIndex.findNameOffset(name);
			offset++;
		}
	}

	public void loadTable(DataReader rd) {
		// The first int is skipped and the second is the record count, which must fit in the
		// remaining length.
		rd.readInt();

		int n0 = rd.readInt();
		if (n0<=0 || n0 > rd.getLength() / recordSize) return;

		data = new byte[n0 * recordSize];

		// keep a raw copy of the table, then parse the same records again
		rd.mark();
		rd.readBytes(data, 0, data.length);
		rd.reset();
		RecordView.allocate(n0);
		byte[] b = new byte[12];

		try {
			// Each record is 4+4+12+12 = 32 bytes, matching recordSize. The three prices are
			// stored times 1000, so 12500 becomes 12.5.
			for(int i=0; i<n0; i++) {
				int nc = rd.readInt();
				int href = rd.readInt();
				RecordView item = RecordView.findById(href, RecordView.spareView);
				item.setId(href);
				item.setExchange(nc);
				for(int j=0; j<12; j++) {
					b[j] = rd.readByte();
				}
				item.setNameBytes(b, 0);
				item.setCeiling((float)rd.readInt()/1000);
				item.setReference((float)rd.readInt()/1000);
				item.setFloor((float)rd.readInt()/1000);
			}
		} catch(Exception e) {
			System.out.println(e.toString());
		}

		saveShareIds();
		idIndex.clear();
		nameList.clear();
	}

	//get idx item;
	public int getRecordValue(int idx) {
		int si = idx * recordSize;
		if (si < data.length) {
			si += 4;
			return AppUtil.readInt(data, si);
		}
		return 0;
	}

	/**
	 * Returns the first int of the matching record, not its position, or -1 when there is no table
	 * or no match.
	 */
	public int findRecordIndex(int id) {
		if (data == null) return -1;

		int s = recordSize;
		for(int i=0, n = data.length; i<n; i+=s) {
			int href = AppUtil.readInt(data, i+4);
			if (href == id) {
				return AppUtil.readInt(data, i);
			}
		}
		return -1;
	}

	public int getRecordCount() {
		if (data==null) return 0;

		return data.length / recordSize;
	}

	/**
	 * Writes the header and the first n slots; n must equal the slot count, or later slots are
	 * dropped from the file.
	 */
	public void saveRows(int n) {
		if (buffer==null || n == 0) return;

		AppUtil.writeInt(buffer, 0, fileMagic << 24 | n);
		AppUtil.writeInt(buffer, 4, session.selectedIndex);
		int l = 8 + n * (5 + maxRows * columnCount + 1);
		FileStore.writeBytes(buffer, 0, l, DataPaths.dataDir, databaseFile);
	}

	/**
	 * Items stay unchanged when the file is missing or shorter than 100 bytes. Prices are
	 * fixed-point: eps and pe are divided by 10, dividend yield by 100.
	 */
	public void loadItems() {
		DataReader r = FileStore.read(DataPaths.dataDir, companyInfoFile);
		if (r == null || r.getLength()<100) return;

		int magic = r.readInt();
		clearItems();
		int n = r.readInt();
		for(int i=0; i<n; i++) {
			short id = r.readShort();

			SymbolInfo itm = new SymbolInfo();
			itemList.push(itm);
			itm.market = id;
			itm.flag = r.readByte();
			itm.symbol = r.readString();
			itm.eps = (float)r.readShort()/10;
			int olimit = r.readShort();
			itm.dividendYield = (float)r.readShort()/100;
			itm.pe = (float)r.readShort()/10;
			itm.shares = r.readInt();
			itm.sector = r.readInt();
			if (id==242) {
				AppUtil.logTrace("aaa");
			}
			// The volume fields are read only to advance the reader.
			short cmp_deal_vol = r.readShort();
			short cmp_moved_vol = r.readShort();
			int nm_deal_vol = r.readInt();
			int nm_moved_vol = r.readInt();
			int yest_deal_vol = r.readInt();
			int day_ms_mode = (int)r.readByte();
			
			// At most four mode blocks are read, each three ints.
			if (day_ms_mode >4)
				day_ms_mode = 4;
			for(int j=0; j<day_ms_mode; j++) {
				if (j==0) {
					int s_day_vol = r.readInt();
					int m_day_vol = r.readInt();
					int duration = r.readInt();
				}else if (j==1) {
					int s_day_vol = r.readInt();
					int m_day_vol = r.readInt();
					int duration = r.readInt();
				}
				if (j==2) {
					int s_day_vol = r.readInt();
					int m_day_vol = r.readInt();
					int duration = r.readInt();
				}
				if (j==3) {
					int s_day_vol = r.readInt();
					int m_day_vol = r.readInt();
					int duration = r.readInt();
				}
			}
		}
	}

	public void loadShareIds() {
		DataReader r = FileStore.read(DataPaths.dataDir, shareIdsFile);
		if (r == null) return;
		data = r.getBuffer();
	}

	public void refresh() {
		loadCommonData();
	}

	void saveShareIds() {
		if (data != null) {
			FileStore.writeBytes(data, 0, data.length, DataPaths.dataDir, shareIdsFile);
		}
	}

	/**
	 * Rounds the slot count down to a hundred and adds 150. For n=37 it allocates 150 slots, for
	 * n=120 it allocates 250. It only grows and keeps the old contents.
	 */
	public void ensureBufferCapacity(int n) {
		int size = 8 + (n / 100 * 100 + 150) * (5 + maxRows * columnCount + 1);
		if (buffer != null) {
			int n0 = buffer.length;
			if (n0 < size) {
				byte[] nb = new byte[size];
				System.arraycopy(buffer, 0, nb, 0, n0);
				buffer = nb;
				System.gc();
			}
		} else {
			buffer = new byte[size];
		}
	}

	/**
	 * Returns the slot count that saveRows packed into the low 24 bits of the first int.
	 */
	public int getCommonKey() {
		loadCommonData();
		return AppUtil.readInt(buffer, 0) & 0xffffff;
	}

	public int getSize() {
		return data.length / recordSize;
	}

	public void loadCommonData() {
		if (commonLoaded) return;

		DataReader r = FileStore.read(DataPaths.dataDir, databaseFile);
		if (r == null) {
			return;
		} else {
			AppUtil.logTrace("LOAD COMMON DATA");
		}

		int magic = r.readInt() >> 24;
		if (magic != fileMagic) {
			return;
		}

		// Slot size. The whole file, header included, is copied into buffer, so slot offsets match
		// findRowSlot.
		int l = 5 + maxRows * columnCount + 1;
		r.rewind();
		ensureBufferCapacity((r.getLength() - 8) / l);
		r.readBytes(buffer, 0, r.getLength());
		session.selectedIndex = AppUtil.readInt(buffer,4);
		commonLoaded = true;
	}

	public void clearItems() {
		itemList.clear();
	}

	public SymbolInfo getItemById(int id) {
		if (itemList.isEmpty()) loadItems();
		for(int i=0, n=itemList.size(); i<n; i++) {
			SymbolInfo c = (SymbolInfo)itemList.get(i);
			if (c.market == id)
				return c;
		}
		return null;
	}

	public ObjectStack getItemList() {
		if (itemList.size() == 0) loadItems();
		return itemList;
	}

	public ChartSeries getProductByName(String name) {
		int id = findNameOffset(name);
		if (id > 0) {
			return getProductById(id);
		}
		ChartSeries item = new ChartSeries(session);
		item.setName(name);
		return item;
	}

	/**
	 * Compares the uppercased name byte by byte with each record's name field. A match needs a
	 * zero after the name or a full 12 characters. Returns the record's id, -1 for an empty name
	 * or no match, and 0 when no table is loaded.
	 */
	public int findNameOffset(String name) {
		int res = -1;
		if (name==null || name.length()==0) return res;

		if (data==null) return 0;

		name = name.toUpperCase();

		byte[] data = this.data;
		int s = recordSize;
		boolean br;
		for(int i=0, n = data.length; i<n-8; i+=s) {
			if (data[i+8] != name.charAt(0)) continue;
			br = true;
			for(int j=1; j<name.length(); j++) {
				if (data[i+8+j] != name.charAt(j)) {
					br = false;
					break;
				}
			}
			if (br && (name.length() == 12 || data[i+8+name.length()] == 0)) {
				return AppUtil.readInt(data, i+4);
			}
		}

		return res;
	}

	/**
	 * Merges n incoming 36-byte rows (fields in order mid, bid1, bid2, offer1, lowest, type,
	 * buyVol, sellVol, time) into the slot for id. Stored rows from the first row's time onward
	 * are replaced.
	 */
	public void mergeRows(int id, int ntick, byte[] buf, int offset, int n) {
		if (id<=0) return;
		if (id==76)
			AppUtil.logTrace("Hoang Anh Gia Lai");
		int dp = findRowSlot(id);
		int p = dp + 6;
		if (dp==0) return;
		short href = AppUtil.readShort(buffer, dp); ///id hoặc skip cái này
		int nrec = (int)AppUtil.readShort(buffer, dp + 2);
		//time of the first incoming row
		int lastTime = AppUtil.readInt(buf, offset + 32);
		//find offset for the new minute;
		int i = 0;
		// Offset 24 within a stored row is its time field, so this finds the first stored row not
		// older than the incoming data.
		p += 24;
		for(i=0; i<nrec; i++) {
			if (AppUtil.readInt(buffer, p) >= lastTime) {
				break;
			}
			p += columnCount;
		}

		int offset1;
		// Past maxRows, the oldest incoming rows are dropped.
		int k = n - maxRows; //so luong;
		if (k > 0) {
			offset += columnCount * k;
			n = n - k;
		}

		k = 0;
		// If kept plus new rows would pass maxRows, the oldest stored rows shift left. Example:
		// i=390 and n=20 give k=10, so 380 rows move down 10 rows and new rows start at row 380.
		offset1 = i + n - maxRows;
		if (offset1 > 0) {
			k = offset1;
			i = i - offset1;
		}
		if (i<0) i = 0;

		offset1 = k * columnCount;
		if (offset1 > 0) {
			//quang duong can copy
			int l = i * columnCount;
			if (l>0) {
				for(int u=offset1; u<offset1+l; u++) {
					buffer[dp + 6 + u - offset1] = buffer[dp + 6 + u];
				}
			}
		}
		p = dp + i*columnCount + 6;
		int lastVol = 0;
		for(k=0; k<n; k++) {
			i++;

			int midPrice = AppUtil.readInt(buf, offset);offset += 4;
			int bid1 = AppUtil.readInt(buf, offset);offset += 4;
			int bid2 = AppUtil.readInt(buf, offset);offset += 4;
			int offer1 = AppUtil.readInt(buf, offset);offset += 4;
			int lowest = AppUtil.readInt(buf, offset);offset += 4;
			int recType = AppUtil.readInt(buf, offset);offset += 4;
			int buyVol = AppUtil.readInt(buf, offset);offset += 4;
			int sellVol = AppUtil.readInt(buf, offset);offset += 4;
			int dayTime = AppUtil.readInt(buf, offset);offset += 4;

			// lastVol carries the last non-zero price, even from an earlier row. Zero fields take
			// it, and lowest falls back to bid1. A row that still has no mid price is not stored.
			if (midPrice != 0) lastVol = midPrice;
			if (bid1 != 0 && lastVol == 0) lastVol = bid1;
			if (bid2 != 0 && lastVol == 0) lastVol = bid2;
			if (offer1 !=0 && lastVol == 0) lastVol = offer1;
			if (lowest !=0 && lastVol == 0) lastVol = lowest;
			if (midPrice == 0) midPrice = lastVol;
			if (bid1 == 0) bid1 = lastVol;
			if (bid2 == 0) bid2 = lastVol;
			if (offer1 == 0) offer1 = lastVol;
			if (lowest == 0) lowest = bid1;
			if (midPrice == 0) { //ko co khop, i khong tang
				i--;
			} else {
				AppUtil.writeInt(buffer, p, midPrice); p+=4;
				AppUtil.writeInt(buffer, p, bid1); p+=4;
				AppUtil.writeInt(buffer, p, bid2); p+=4;
				AppUtil.writeInt(buffer, p, offer1); p+=4;
				AppUtil.writeInt(buffer, p, lowest); p+=4;
				// Stored order puts time before the two volumes, unlike the incoming order.
				AppUtil.writeInt(buffer, p, recType); p+=4;
				AppUtil.writeInt(buffer, p, dayTime); p+=4;
				AppUtil.writeInt(buffer, p, buyVol); p+=4;
				AppUtil.writeInt(buffer, p, sellVol); p+=4;

				if (dayTime > session.selectedIndex)
					session.selectedIndex = dayTime;
				// sortMode moves forward only from the last incoming row and is capped at today.
				if (k == n - 1 && session.sortMode < dayTime) {
					session.sortMode = dayTime;
					if (session.sortMode > AppUtil.today())
						session.sortMode = AppUtil.today();
				}
			}
		}
		// The new row count and the tick value go into the slot header at +2 and +4.
		AppUtil.writeShort(buffer, dp+2, i);
		AppUtil.writeShort(buffer, dp+4, ntick);
	}

	public String getNameById(int id) {
		if (data==null) return null;
		if (idIndex.getSize() == 0) {
			int s = recordSize;
			for(int i=0, n = data.length; i<n; i+=s) {
				int href = AppUtil.readInt(data, i+4);
				String name = ChartSeries.readString(data, i + 8);
				idIndex.push(href);
				nameList.push(name);
			}
		}

		for(int i=0, n=idIndex.getSize(); i<n; i++) {
			if (idIndex.get(i) == id) {
				return (String)nameList.get(i);
			}
		}

		return "";
	}

	/**
	 * New series get the id, name and record value but no rows. fillProduct loads those.
	 */
	public ChartSeries getProductById(int id) {
		if (id<=0) return null;
		for(int i=0; i<rowsCache.size(); i++) {
			ChartSeries c = (ChartSeries)rowsCache.get(i);
			if (c.getSelected() == id) return c;
		}

		int idx = findRecordIndex(id);
		ChartSeries c = new ChartSeries(session);
		c.setSelected(id);
		c.setName(getNameById(id), idx);
		rowsCache.push(c);

		return c;
	}

	public int getMaxId() {
		return session.selectedIndex;
	}

	//return -1 for a negative id, otherwise row start;
	int findRowSlot(int id) {
		if (id<0) return -1;

		int L = 8;
		int s = columnCount * maxRows + 6; //row size including its header
		int n = 0;
		AppUtil.readInt(buffer, 0);

		byte id_h = (byte)((id >> 8) & 0xff);
		byte id_l = (byte)(id & 0xff);
		n = (buffer.length - 8) / s;
		int p = L;
		int i=0;
		for(i=0; i<n; i++) {
			if (buffer[p]==0 && buffer[p+1]==0) {
				break;
			}

			if (buffer[p]==id_h && buffer[p+1]==id_l) {
				return p;
			}

			p+=s;
		}

		if (p>buffer.length-s*2) {
			n+=50;
			ensureBufferCapacity(n);
		}
		buffer[p+0] = id_h;
		buffer[p+1] = id_l;

		return p;
	}

	/**
	 * Fills item from its slot, keeping only the newest maxCount rows. -1 means 400 and 0 means
	 * all. Prices are divided by 1000, or by 100 for special items. Both volumes are skipped.
	 */
	public void fillProduct(ChartSeries item, int maxCount) {
		loadCommonData();
		if (buffer==null) return;

		item.resetState();
		int id = item.selected;
		int dp = findRowSlot(id);

		if (maxCount==-1) maxCount = 400;

		if (dp > 0) {
			item.reset();
			int id1 = AppUtil.readShort(buffer, dp);
			if (id!=id1) {
				AppUtil.logTrace("Bingo! Does not make sense!");
			}
			dp+=2;
			int nrec = AppUtil.readShort(buffer, dp); dp+=2;
			int volumeMax = AppUtil.readShort(buffer, dp); dp+=2;

			int k = 0;
			if (maxCount > 0 && maxCount < nrec) {
				k = nrec - maxCount;
			}

			float dv = 1000f;
			if (item.isSpecial()) dv = 100f;

			for(int i=0; i<nrec; i++) {
				if (i < k) {
					dp += columnCount;
					continue;
				}

				float f0 = AppUtil.readInt(buffer, dp) / dv; dp+=4;
				float f1 = AppUtil.readInt(buffer, dp) / dv; dp+=4;
				float f2 = AppUtil.readInt(buffer, dp) / dv; dp+=4;
				float f3 = AppUtil.readInt(buffer, dp) / dv; dp+=4;
				float f4 = AppUtil.readInt(buffer, dp) / dv; dp+=4;
				int rec_type = AppUtil.readInt(buffer, dp); dp+=4;
				int dayTime = AppUtil.readInt(buffer, dp); dp+=4;
				AppUtil.readInt(buffer, dp); dp+=4;
				AppUtil.readInt(buffer, dp); dp+=4;

				item.addEntry(f0, f1, f4, f2, f3, rec_type, dayTime);
			}
		}
	}
}
