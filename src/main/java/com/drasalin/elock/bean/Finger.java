/*
 * Holds one fingerprint record (its number, a user name, and creation and effective times as Long
 * values) that can be serialized and sorted. Equality rests on the number and effective time,
 * while ordering rests on the number alone.
 */
package com.drasalin.elock.bean;

import java.io.Serializable;
import java.util.Objects;

public class Finger implements Serializable,Comparable<Finger> {
    private static final long serialVersionUID = 4237198898397259487L;
    //指纹编号
    private Integer fingerNo;
    //管理员
    private String username;
    //创建时间
    private Long createTime;
    //生效时间
    private Long effectTime;

    public Finger() {
    }

    /**
     * Note the argument order: effective time comes before creation time.
     */
    public Finger(int fingerNo, String username, long effectTime,long creatTime) {
        super();
        this.fingerNo = fingerNo;
        this.username = username;
        this.effectTime = effectTime;
        this.createTime=creatTime;
    }

    public Integer getFingerNo() {
        return fingerNo;
    }

    public void setFingerNo(Integer fingerNo) {
        this.fingerNo = fingerNo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    @Override
    public boolean equals(Object o) {
        // Matches on fingerNo, null-aware, and on effectTime unboxed on both sides, so both
        // objects need effectTime set; username and createTime play no part.
        if(o instanceof Finger)
            return Objects.equals(fingerNo, ((Finger)o).getFingerNo()) && effectTime.longValue() == ((Finger)o).getEffectTime().longValue();
        else
            return false;
    }

	@Override
	public int compareTo(Finger ub) {
		// Reverse order by number: for this=3 and ub=5 the result is 2, so this sorts after ub and
		// larger numbers come first.
		return ub.fingerNo - this.fingerNo ;
	}

}
