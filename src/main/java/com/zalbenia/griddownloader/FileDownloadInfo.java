package com.zalbenia.griddownloader;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 다운로드 받는 파일의 정보.
 * 여러개의 다운로드 스레드가 하나의 파일의 일부 페이지를 분담해서 다운로드하는데,
 * 마지막에는 모든 페이지를 다운로드 했는지 여부를 체크하기 위한 클래스
 */
class FileDownloadInfo
{
    /**
     * The progress file is kept inside base_path, so each base_path has its own record.
     */
    final String save_file_name = "downloadinfo.dni";

    String base_path = "";//저장시 기준되는 경로
    String real_name = ""; //파일의 실제 이름(확장자 포함)
    String file_hash = ""; //파일의 해쉬값
    long file_size = 0;
    long save_size = 0; //합계로 계산된 용량
    ArrayList<FileSlice> sliceList = null;

    FileDownloadInfo(String base_path, long size)
    {
        this.base_path = base_path;
        file_size = size;
        sliceList = new ArrayList<>();
        // Loading here restores slices from an earlier run, which lets a download resume.
        load();
    }

    /**
     * 파일을 처음 다운로드 받거나 재 다운로드 하는 경우
     */
    synchronized void reset(String real_name, String webhash, long size)
    {
        try
        {
            File f = new File(base_path, save_file_name);
            // Deleting the old file first means a failed save leaves no stale slices behind.
            if(f.exists()) f.delete();
        }
        catch(Exception ex){}
        this.real_name = real_name;
        this.file_hash = webhash;
        this.file_size = size;
        save_size = 0;
        sliceList.clear();
        save();
    }

    synchronized void save()
    {
        // Nothing is written until a hash and a positive size are known.
        if(file_hash.length() <= 0 || file_size <= 0) return;
        DataOutputStream out = null;
        try
        {
            File f = new File(base_path, save_file_name);
            if(!f.exists()) f.createNewFile();

            // Format: hash, size, name, slice count, then the start and end of each slice. load()
            // must read it in the same order.
            out = new DataOutputStream(new FileOutputStream(f));
            out.writeUTF(file_hash);
            out.writeLong(file_size);
            out.writeUTF(real_name);
            int size = sliceList.size();
            out.writeInt(size);
            for(int i=0; i < size; i++)
            {
                FileSlice fs = sliceList.get(i);
                out.writeLong(fs.start);
                out.writeLong(fs.end);
            }
            out.close();
        }
        catch(Exception ex)
        {
            // The file is closed also when a write fails.
            try { if(out != null) out.close(); } catch(Exception e){}
        }
    }

    synchronized void load()
    {
        DataInputStream inp = null;
        try
        {
            File f = new File(base_path, save_file_name);
            if(!f.exists()) return;
            inp = new DataInputStream(new FileInputStream(f));
            file_hash = inp.readUTF();
            file_size = inp.readLong();
            real_name = inp.readUTF();
            // save_size is rebuilt from the slices that were kept. Slices that are empty or end
            // past file_size are dropped.
            int slice_count = inp.readInt();
            FileSlice fs = null;
            save_size = 0;
            for(int i=0; i < slice_count; i++)
            {
                fs = new FileSlice();
                fs.start = inp.readLong();
                fs.end = inp.readLong();
                if(fs.start < fs.end && fs.end <= file_size)
                {
                    save_size += (fs.end - fs.start);
                    sliceList.add(fs);
                }
            }
            inp.close();
        }
        catch(Exception ex)
        {
            // A cut or broken file is closed as well; the slices read before the break stay.
            try { if(inp != null) inp.close(); } catch(Exception e){}
        }
    }

    /**
     * 디버그용 출력
     */
    synchronized void print()
    {
        FileSlice fs = null;
        Log.d("DownSlice", "-------SliceList------");
        for(int i=0; i < sliceList.size(); i++)
        {
            fs = sliceList.get(i);
            Log.d("DownSlice", "S:"+fs.start + " E:" + fs.end);
        }
    }

    /**
     * 다운로드 할 파일 범위중 다음 위치값을 리턴한다.
     *
     * @param position 기준이 되는 현재 위치값
     * @return position 이후에 아직 다운로드되지 않은 범위.
     *         position 이 받은 조각 안에 있으면 그 조각의 끝위치부터 다음 조각(또는 파일 끝)까지이다.
     */
    synchronized FileSlice getNextPosition(long position)
    {
        // The list is sorted and the slices do not overlap. The result is the first gap at or
        // after position.
        if(sliceList.size() == 0) return new FileSlice(position, file_size);
        FileSlice fs = null;
        for(int i=0; i < sliceList.size(); i++)
        {
            fs = sliceList.get(i);
            // If position is inside a downloaded slice, or at its end, the gap starts at that
            // slice's end.
            if(position >= fs.start && position <= fs.end)
            {
                if(i+1 < sliceList.size())
                {
                    FileSlice next_fs = sliceList.get(i + 1);
                    return new FileSlice(fs.end, next_fs.start);
                }
                else
                {
                    return new FileSlice(fs.end, file_size);
                }
            }
            else if(position < fs.start)
            {
                // If position is before this slice, the gap runs from position up to the slice's
                // start.
                return new FileSlice(position, fs.start);
            }
        }
        return new FileSlice(position, file_size);
    }

    /**
     * Returns where the next missing range begins, at or after position.
     */
    long getDownEndPosition(long position)
    {
        return getNextPosition(position).start;
    }

    /**
     * 다운로드가 끝난 슬라이스의 정보(파일의 일부분)를 설정한다.
     * 앞뒤로 합쳐지는 정보가 있으면 하나로 설정된다.
     * @param position 다운로드를 완료한 바이트 위치(파일 시작 기준)
     * @param size 다운로드를 완료한 바이트 용량
     */
    synchronized void endDownloadSlice(long position, long size)
    {
        // Keeps the list sorted and merges ranges that touch. For example, [0,100) plus [100,200)
        // becomes one slice [0,200).
        if(size <= 0) return;
        long end = position + size;
        // Only the bytes that no slice holds yet are added to save_size.
        save_size += size;
        for(FileSlice s : sliceList)
        {
            save_size -= Math.max(0, Math.min(end, s.end) - Math.max(position, s.start));
        }

        if(sliceList.size() == 0) //최초인 경우
        {
            sliceList.add(new FileSlice(position, end));
            return;
        }

        FileSlice fs = null;
        int i = 0;
        for(i=0; i < sliceList.size(); i++)
        {
            fs = sliceList.get(i);
            // Ranges that only touch also merge, because the bounds checks are inclusive.
            if(position >= fs.start && position <= fs.end) //앞쪽으로 합쳐질 수 있는 경우
            {
                fs.end = Math.max(fs.end, end);
                break;
            }
            else if(end >= fs.start && end <= fs.end) //뒤쪽으로 합쳐질 수 있는 경우
            {
                fs.start = position;
                break;
            }
            else if(position <= fs.start && end >= fs.end) //중간에 데이터가 포함된 경우
            {
                fs.start = position;
                fs.end = end;
                break;
            }
            else if(end < fs.start) //현재 조각 앞에 새 조각을 넣는 경우
            {
                // Inserted before slice i, so the list stays sorted by start.
                sliceList.add(i, new FileSlice(position, end));
                break;
            }
        }

        //어느 조각과도 합쳐지지 않으면 맨 뒤에 추가한다.
        if(i >= sliceList.size())
        {
            sliceList.add(new FileSlice(position, end));
        }
        else //어디엔가 합쳐진 경우
        {
            // After changing slice i, it may now reach the next or the previous slice, so those
            // are merged as well.
            fs = sliceList.get(i); //다시한번 현재의 값을 읽는다.
            while((i+1) < sliceList.size()) //다음 조각과 합쳐지는 경우
            {
                FileSlice next_fs = sliceList.get(i + 1);
                if(fs.end < next_fs.start) break;
                // The merged slice reaches the next one's start, so it takes the later of the two
                // ends and the next slice goes; this repeats for every slice it reaches.
                fs.end = Math.max(fs.end, next_fs.end);
                sliceList.remove(i + 1);
            }
            if(i > 0) //앞쪽에 있던 슬라이스와 합쳐지는 경우
            {
                FileSlice prev_fs = sliceList.get(i - 1);
                if(fs.start <= prev_fs.end)
                {
                    prev_fs.end = fs.end;
                    sliceList.remove(i); //i 를 삭제한다. 앞쪽 i-1가 남아있다.
                }
            }
        }
    }
}
