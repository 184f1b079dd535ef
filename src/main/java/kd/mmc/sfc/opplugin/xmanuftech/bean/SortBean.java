/*
 * Holds an operation row's id with its sequence and operation number as ints, plus a position
 * assigned after sorting. The three identity fields are fixed at construction, and only seq
 * changes later.
 */
package kd.mmc.sfc.opplugin.xmanuftech.bean;

/**
 * 工序排序对象：工序分录ID、工序序列、工序号及排序后的序号
 */
public class SortBean {

    // 工序分录ID
    private Long id;
    // 工序序列
    private int oprparent;
    // 工序号
    private int oprno;
    // 序号
    private int seq;

    /**
     * seq stays 0 until setSeq is called.
     */
    public SortBean(Long id, int oprparent, int oprno) {
        this.id = id;
        this.oprparent = oprparent;
        this.oprno = oprno;
    }

    public Long getId() {
        return id;
    }

    public int getOprparent() {
        return oprparent;
    }

    public int getOprno() {
        return oprno;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
