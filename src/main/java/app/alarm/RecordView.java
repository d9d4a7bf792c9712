/*
 * Gives typed access to fixed 116-byte records packed end to end in the static records array. A
 * view holds only an array and a start offset, so its getters and setters read and write the
 * shared bytes in place through AppUtil, and bind must run before any accessor. The find methods
 * locate a record by name or id and, failing that, return a record whose first byte is zero for
 * the caller to fill. allocate sizes and zeroes the array, readRecords and writeRecords move it
 * whole to and from a stream, and readFrom fills one record from scaled integers.
 */
package app.alarm;

import app.ui.DataReader;
import app.ui.DataWriter;
import app.util.AppUtil;

public class RecordView
{
  /**
   * The find methods bind this to records itself, so writes through the view change the shared
   * data.
   */
  byte data[];
  /**
   * Byte index where this view's record starts; the find methods keep it a multiple of 116.
   */
  int offset;
  public static byte records[];
  /**
   * findByBytes returns this one instance, so a second call rebinds the view an earlier caller
   * still holds.
   */
  public static RecordView scratchView=new RecordView();
  public static RecordView spareView=new RecordView();
  
  /**
   * Replaces both shared views with new ones whose data stays null until bind runs.
   */
  public static void resetViews(){
    scratchView=new RecordView();
    spareView=new RecordView();
  }

  public static void writeRecords(DataWriter out)
  {
    // When records is null an empty set is written: the filler byte and a zero count.
    if(records==null)
    {
      out.writeByte(0); // filler
      out.writeInt(0);
      return;
    }
    // The count is the array length in bytes, not a number of records.
    int count=records.length;
    out.writeByte(0); // filler
    out.writeInt(count);
    if(count>0)
      {
        out.write(records, 0, count);
      }
  }

  /**
   * A count of 0 leaves a zero-length array, on which every find method returns null.
   */
  public static void readRecords(DataReader in)
  {
    in.readByte(); // filler
    int cnt=in.readInt();
    // An array of another length is replaced, so no bytes outlive the loaded set.
    if(records==null||records.length!=cnt)
    {
      records=new byte[cnt];
    }
    if(cnt>0){
      in.readFully(records, 0, cnt);
    }
  }

  public static void allocate(int n)
  {
    // Reserves room for n+256 records. For example, n=10 gives 266*116=30856 bytes. A larger
    // reused array is zeroed whole.
    int length=(n+256)*offsetMax;
    if(records==null||records.length<length){
      records=new byte[length];
    }
    for(int i=0;i<records.length;i++){
      records[i]=0;
    }
  }
  
  /**
   * Returns the change as a percentage of the reference price, or 0 when the reference is not
   * positive. For example, a change of 25 on a reference of 200 gives 12.5.
   */
  public float getPercent(){
    float v1=getReference();
    return v1>0?getChange()*100/v1:0;
  }

  // Reads the zero-terminated name at the start of the record into the shared buffer
  public String getName()
  {
    StringBuffer buffer=AppUtil.textBuffer;
    buffer.setLength(0);
    // A name filling all 12 bytes has no terminator, so the loop bound ends it.
    for(int i=0;i<nameLength;i++)
    {
      if(data[offset+i]==0)
      {
        break;
      }
      AppUtil.textBuffer.append((char)data[offset+i]);
    }
    return AppUtil.textBuffer.toString();
  }

  /**
   * Compares each record's name bytes to the low 8 bits of the input characters. A record matches
   * when its zero terminator falls exactly at the input's length, or when all 12 bytes match, so
   * an input longer than 12 characters finds the record setName wrote from it. With no match, the
   * first record whose first byte is zero is bound instead, and null comes back when none has one.
   * A null placeholder makes a new view.
   */
  public static RecordView findByName(String nameInput,RecordView placeholder)
  {
    RecordView local=placeholder;
    if(local==null)
    {
      local=new RecordView();
    }
    for(int offsetLoop=0;offsetLoop<records.length;offsetLoop+=offsetMax)
    {
      if(offsetLoop==1740){
        AppUtil.logTrace("1740");
      }
      boolean nameFound=true;
      for(int offsetStep = 0;offsetStep < nameLength; offsetStep++)
        {
          if(records[offsetLoop+offsetStep] == 0)
          {
            nameFound=offsetStep==nameInput.length();
            break;
          }
          if(offsetStep>=nameInput.length()||records[offsetLoop+offsetStep]!=(byte)nameInput.charAt(offsetStep))
          {
            nameFound=false;
            break;
          }
        }
        if(nameFound)
        {
          local.bind(records, offsetLoop);
          return local;
        }
    }
    for(int offsetLoop=0;offsetLoop<records.length;offsetLoop+=offsetMax)
    {
      if(records[offsetLoop]==0) // empty
      {
        local.bind(records, offsetLoop);
        return local;
      }
    }
    return null;
  }

  /**
   * Compares 12-byte names with AppUtil.cStringEquals one record at a time; i is then reset to 0
   * so the search for a record with a zero first byte starts at the first record. Any hit comes
   * back in the shared scratchView, never in a new view, and null means neither search found a
   * record.
   */
  public static RecordView findByBytes(
    byte targetNameBytes[],
    int targetNameStart)
  {
    RecordView recordView=null;
    byte searchRecords[]=records;
    int i=0;
      while(true)
        {
          if(i>=searchRecords.length-offsetMax)
          {
            i=0;
            break;
          }
          if(AppUtil.cStringEquals(targetNameBytes, targetNameStart,searchRecords,i,nameLength)){
            recordView=RecordView.scratchView;
            recordView.bind(searchRecords,i);
            return recordView;
          }
          i+=offsetMax;
        }
      while(i<searchRecords.length)
      {
        recordView=RecordView.scratchView;
        recordView.bind(searchRecords,i);
        if(searchRecords[i]==0){ // empty
          recordView.bind(searchRecords,i);
          return recordView;
        }
      i+=offsetMax;
      } 
      recordView=null;
    return recordView;
  }

  /**
   * Stops at the first record whose id at byte 104 is 0, treating it as the end of the used
   * records; the search for a zero first byte then resumes there, not from the start. Because a
   * zero id ends the first loop before the comparison, a target of 0 never matches. Returns null
   * when records is null or no empty record follows. A null recordView makes a new view.
   */
  public static RecordView findById(int targetHash,RecordView recordView)
  {
    if(recordView==null){
      recordView=new RecordView();
    }
    byte allrecords[]=records;
    if(allrecords==null){
      recordView=null;
      return recordView;
    }

    int offsetLoop=0;
    while(offsetLoop<records.length)
    {
      int hashId=AppUtil.readInt(allrecords,offsetLoop+offsetHashId);
      if(hashId==0) break; // empty;
      if(hashId==targetHash){
        recordView.bind(allrecords, offsetLoop);
        return recordView;
      }
      offsetLoop+=offsetMax;
    }
    while(offsetLoop<records.length)
    {
      if(allrecords[offsetLoop]==0) // empty
      {
        recordView.bind(allrecords, offsetLoop);
        return recordView;
      }
      offsetLoop+=offsetMax;
    }
    recordView=null;
    return recordView;
  }

  public boolean isSpecial(){
    return data[offset]=='^'?true:false;
  }

  /**
   * Byte offsets inside one record: the name takes bytes 0 to 11, and every field after it starts
   * at a multiple of 4 below 116; offsetNumberI (88) and fOffsetNumberI (92) are different fields.
   */
  public static final int offsetCountD  =16; // int
  public static final int offsetCountB  =28; // int
  public static final int offsetCountA  =20; // int
  public static final int offsetCountG  =44; // int
  public static final int fOffsetNumberC=64; // Float
  public static final int nameLength   =12;
  public static final int offsetNumberG=72;
  public static final int offsetCountE  =24;
  public static final int offsetNumberH=80;
  public static final int offsetCountF  =32;
  public static final int offsetNumberI=88;
  private static final int fOffsetNumberA=56;
  public static final int fOffsetNumberJ=52;
  private static final int fOffsetNumberK=48;
  public static final int fOffsetNumberL=96;
  public static final int offsetNumberA=40;
  private static final int offsetSlot=12;
  private static final int offsetHashId=104;
  private static final int fOffsetNumberB = 60; // Float
  private static final int fOffsetNumberD = 68; // Float
  private static final int fOffsetNumberE = 76; // Float
  private static final int fOffsetNumberF = 84; // Float
  private static final int fOffsetNumberI=92; // Float
  private static final int offsetCountH=112;
  private static final int offsetCountC=36;
  /**
   * Record length in bytes: every search steps by it, allocate multiplies by it and copyFrom
   * copies this many bytes.
   */
  private static final int offsetMax=116;
  
  public int getBidVolume1()
  {
    return AppUtil.readInt(data,offsetCountA+offset);
  }
  
  public float getFloor()
  {
    return AppUtil.readFloat(data,fOffsetNumberA+offset);
  }
  
  public float getHigh()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberB);
  }
  
  public float getLow()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberC);
  }
  
  public float getBidPrice1()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberD);
  }
  
  public float getBidPrice2()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberE);
  }
  
  public float getBidPrice3()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberF);
  }
  
  public float getAskPrice1()
  {
    return AppUtil.readFloat(data,offset+offsetNumberG);
  }
  
  public float getAskPrice2()
  {
    return AppUtil.readFloat(data,offset+offsetNumberH);
  }
  
  /**
   * Reads byte 88, the field just before the one getPrice reads at 92.
   */
  public float getAskPrice3()
  {
    return AppUtil.readFloat(data,offset+offsetNumberI);
  }
  
  public float getReference()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberJ);
  }
  
  public float getCeiling()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberK);
  }
  
  /**
   * Shares byte 92 with fOffsetNumberI; setPrice writes the same slot.
   */
  public float getPrice()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberI);
  }
  
  public int getBidVolume2()
  {
    return AppUtil.readInt(data,offset+offsetCountB);
  }
   
  public int getBidVolume3()
  {
    return AppUtil.readInt(data,offset+offsetCountC);
  }
  
  public int getAskVolume1()
  {
    return AppUtil.readInt(data,offset+offsetCountD);
  }
  
  public int getAskVolume2()
  {
    return AppUtil.readInt(data,offset+offsetCountE);
  }
    
  public int getAskVolume3()
  {
    return AppUtil.readInt(data,offset+offsetCountF);
  }
  
  public int getVolume()
  {
    return AppUtil.readInt(data,offset+offsetCountG);
  }
  
  public int getExchange()
  {
    return AppUtil.readInt(data,offset+offsetCountH);
  }
   
  public int getTradeVolume()
  {
    return AppUtil.readInt(data,offset+offsetNumberA);
  }
  public int getId()
  {
    return AppUtil.readInt(data,offset+offsetHashId);
  }
  
  public float getChange()
  {
    return AppUtil.readFloat(data,offset+fOffsetNumberL);
  }
  
  /**
   * Keeps the low 8 bits of at most 12 characters. A shorter name is ended with a zero byte.
   */
  public void setName(String str)
  {
    int size=(str.length()>nameLength?nameLength:str.length());
    for(int i=0;i<size;i++)
    {
      data[offset+i]=(byte)str.charAt(i);
    }
    if(size<nameLength) data[offset+size]=0;
  }
  
  /**
   * Copies exactly 12 bytes with no terminator added; the parameter offset indexes arr, while
   * this.offset indexes the record.
   */
  public void setNameBytes(byte arr[],int offset)
  {
    for(int i=0;i<nameLength;i++)
    {
      data[this.offset+i]=arr[offset+i];
    }
  }
  
  public void setBidVolume1(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountA,n);
  }
  
  public void setFloor(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberA,d);
  }
  
  public void setHigh(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberB,d);
  }
  
  public void setLow(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberC,d);
  }
  
  public void setAskVolume1(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountD,n);
  }
  
  public void setBidPrice1(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberD,d);
  }
  
  public void setBidPrice2(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberE,d);
  }
  public void setAskVolume3(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountF,n);
  }
  
  public void setBidPrice3(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberF,d);
  }
  
  public void setAskPrice1(float d)
  {
    AppUtil.writeFloat(data,offset+offsetNumberG,d);
  }
  
  public void setAskPrice2(float d)
  {
    AppUtil.writeFloat(data,offset+offsetNumberH,d);
  }
  
  public void setAskPrice3(float d)
  {
    AppUtil.writeFloat(data,offset+offsetNumberI,d);
  }
  
  public void setReference(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberJ,d);
  }
  
  public void setCeiling(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberK,d);
  }

  public void setChange(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberL,d);
  }
  
  public void setBidVolume2(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountB,n);
  }
  public void setBidVolume3(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountC,n);
  }
  
  public void setAskVolume2(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountE,n);
  }
  
  public void setPrice(float d)
  {
    AppUtil.writeFloat(data,offset+fOffsetNumberI,d);
  }
  
  public void setVolume(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountG,n);
  }
  
  public void setExchange(int n)
  {
    AppUtil.writeInt(data,offset+offsetCountH,n);
  }

  public void setTradeVolume(int n)
  {
    AppUtil.writeInt(data,offset+offsetNumberA,n);
  }

  public void setId(int n)
  {
    AppUtil.writeInt(data,offset+offsetHashId,n);
  }

  /**
   * Writes bytes 12 to 15, right after the name; readFrom stores -1 here.
   */
  public void setSlot(int s)
  {
    AppUtil.writeInt(data,offset+offsetSlot,s);
  }
  /**
   * Every accessor reads data at offset, so a view must be bound before use; the find methods call
   * this to point the view at a record.
   */
  void bind(byte arr[],int index)
  {
    data=arr;
    offset=index;
  }
  /**
   * Copies the whole 116-byte record, name and id included; both views must already be bound.
   */
  public void copyFrom(RecordView obj)
  {
    System.arraycopy(obj.data, obj.offset, data, offset, offsetMax);
  }

  /**
   * Reads 18 ints in a fixed order and divides each price by 1000, so 12345 becomes 12.345; counts
   * are stored unscaled. The name, floor, reference, ceiling, id and exchange are not in the
   * stream and keep their bytes.
   */
  public void readFrom(DataReader in)
  {
    float value=in.readInt()/1000f;
    AppUtil.writeFloat(data,offset+fOffsetNumberB,value); // Number B
    value=in.readInt()/1000f;
    AppUtil.writeFloat(data,offset+fOffsetNumberC,value); // Number C
    int n=0;
    // Each pass reads a price and then its count, pairing D with A, E with B and F with C.
    int f[]={fOffsetNumberD,fOffsetNumberE,fOffsetNumberF};
    int c[]={offsetCountA,offsetCountB,offsetCountC};
    for(;n<f.length;n++){ // Number D,E,F
      value=in.readInt()/1000f;
      AppUtil.writeFloat(data, offset + f[n], value);
      AppUtil.writeInt(data, offset + c[n], in.readInt());
    }
    f=new int[]{
      offsetNumberG, // Number G
      offsetNumberH, // Number H
      offsetNumberI, // Number I
    };
    c=new int[]{
      offsetCountD, // count D
      offsetCountE, // count E
      offsetCountF, // count F
    };
    for(n=0;n<f.length;n++){
      value=in.readInt()/1000f;
      AppUtil.writeFloat(data, offset + f[n], value);
      AppUtil.writeInt(data,offset + c[n], in.readInt());
    }
    // This price lands at byte 92, the field getPrice and setPrice use, not the byte 88 written in
    // the loop above.
    value=in.readInt();
    AppUtil.writeFloat(data, offset + fOffsetNumberI,value/1000f);  // offset A
    AppUtil.writeInt(data, offset + offsetNumberA, in.readInt()); // id A
    value=in.readInt();
    AppUtil.writeFloat(data, offset + fOffsetNumberL, value/1000f); // Number L
    AppUtil.writeInt(data, offset + offsetCountG, in.readInt());    // count G
    // The slot is overwritten with -1 on every read, whatever it held.
    AppUtil.writeInt(data, offset + offsetSlot, -1);           // Slot
  }
}
