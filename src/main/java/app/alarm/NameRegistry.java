/*
 * Keeps a labelled, status-tagged list of names with no case-insensitive duplicates, stored in
 * upper case in an ObjectStack. add appends, addFirst inserts at the front, and remove drops the
 * first match and passes the argument to ChartSeries.deleteAll. writeTo emits label, status, count
 * and each name in list order. readFrom reads that same sequence, feeds every name back through
 * add, so empty and duplicate names are dropped, and then sorts.
 */
package app.alarm;

import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.ObjectStack;

public class NameRegistry
{
  ObjectStack names=new ObjectStack(10);
  int status;
  String label;
  public static int statusServerDefault=17;
  public static int statusUser=1;
  public static int statusExchange=2;
  public static int statusLocal=9;
  public static int statusFilterSet=14;
  public static int statusAlarm=15;
  public static int statusIndices=16;

  /**
   * Never assigned here, so it stays 0 unless set elsewhere; each constructor copies its value
   * once, so a later change leaves existing registries untouched.
   */
  public static int defaultStatus;
  /**
   * Returns false for null, empty or a name already present ignoring case; otherwise stores the
   * upper-cased name at index 0.
   */
  public boolean addFirst(String rawName)
  {
    boolean result=false;
    if(rawName==null||rawName.length()==0)
    {
      return false;
    }
    rawName=rawName.toUpperCase();
    int i=0;
    while(i<names.size())
    {
      String name1=(String)names.get(i);
      if(name1.compareToIgnoreCase(rawName)==0)
      {
        return result;
      }
      i ++;
    }
    names.insert(rawName,0);
    result=true;

    return result;

  }
  public boolean contains(String str)
  {
    if(str==null)
    {
      return false;
    }
    for(int i=0;i<names.size();i++)
    {
      String str2=(String)names.get(i);
      if(str2.compareToIgnoreCase(str)==0)
      {
        return true;
      }
    }
    return false;
  }

  public boolean add(String str)
  {
    if(str==null||str.length()==0)
    {
      return false;
    }
    str=str.toUpperCase();
    for(int i=0;i<names.size();i++)
    {
      String str2=(String)names.get(i);
      if(str2.compareToIgnoreCase(str)==0)
      {
        return false;
      }
    }
    names.push(str);
    return true;
  }
  /**
   * Only the first case-insensitive match is removed, and ChartSeries.deleteAll runs only when a
   * match was found, receiving the argument as given rather than the stored upper-case form.
   */
  public void remove(String str)
  {
    for(int i=0;i<names.size();i++)
    {
      String str2=(String)names.get(i);
      if(str2.compareToIgnoreCase(str)==0)
      {
        names.removeAt(i);
        ChartSeries.deleteAll(str);
        break;
      }
    }
  }
  public String getAt(int index)
  {
    if(index<names.size())
    {
      return (String)names.get(index);
    }
    return null;
  }

  public int size()
  {
    return names.size();
  }
  public String getLabel()
  {
    return label;
  }
  public void setLabel(String label)
  {
    this.label=label;
  }
  public int getStatus()
  {
    return status;
  }
  public void setState(int i)
  {
    status=i;
  }

  public boolean matchesLabel(String str)
  {
    return label!=null&&str!=null
          ?label.equalsIgnoreCase(str)
          :false;
  }

  /**
   * Selection sort by case-sensitive compareTo: each pass moves the smallest remaining name into
   * taskz, and i stays 0 so the loop ends once names is empty; taskz is then pushed back in order.
   * For example, C, A, B becomes A, B, C.
   */
  public void sort()
  {
    int i = 0;
    ObjectStack taskz = new ObjectStack(names.size());
    while (i < size())
    {
      String string2 = null;
      for (int j = 0; j < size(); j++)
        if (string2 == null)
          string2 = (String)names.get(j);
        else
        {
          String string1 = (String) names.get(j);
          if (string2.compareTo(string1) > 0)
            string2 = string1;
        }
      if (string2 == null)
        break;
      names.remove(string2);
      taskz.push(string2);
    }
    i = 0;
    while (i < taskz.size())
    {
      Object test = taskz.get(i);
      names.push(test);
      i++;
    }
  }

  public NameRegistry()
  {
    this.status=defaultStatus;
  }

  public NameRegistry(String label)
  {
    this.label=label;
    this.status=defaultStatus;
  }   

  public void writeTo(DataWriter out)
  {
    out.writeString(getLabel());
    out.writeInt(getStatus());
    int count=size();
    out.writeInt(count);
    for(int i=0;i<count;i++)
    {
      out.writeString(getAt(i));
    }
  }
  public void readFrom(DataReader in)
  {
    setLabel(in.readString());
    setStatus(in.readInt());
    int count=in.readInt();
    int i=0;
    while(i<count) 
    {
      String tmp=in.readString();
      add(tmp);
      i++;
    }
    sort();
  }

  /**
   * Ready only when the status equals statusUser.
   */
  public boolean isReady(){
    return status==statusUser;
  }  
  public void clear(){
    names.clear();
  }

  public void setStatus(int st){
    status=st;
  }

}
