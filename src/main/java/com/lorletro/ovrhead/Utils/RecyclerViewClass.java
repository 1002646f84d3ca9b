/*
 * Holds the data for one student row in a list: name, student id, total and new video counts, a
 * date string and a class id. The constructor sets every field and each one has a setter and a
 * getter. CustomAdaptor reads these values to fill each card and to build its VideoViewer intents.
 */
package com.lorletro.ovrhead.Utils;

public class RecyclerViewClass {

    private String studentName;
    /**
     * The number fields are boxed Integers and may be null; CustomAdaptor unboxes them when
     * binding, so a null there throws NullPointerException.
     */
    private Integer studentId;
    private Integer videoCount;
    private Integer videoCountNew;
    private String currentDate;
    /**
     * CustomAdaptor reports a card click to its studentClick listener only when this value equals
     * 0.
     */
    private Integer classId;

    public RecyclerViewClass(String studentName, Integer studentId, Integer videoCount, Integer videoCountNew, String curDate, Integer classId) {
        this.studentName = studentName;
        this.studentId = studentId;
        this.videoCount = videoCount;
        this.videoCountNew = videoCountNew;
        this.currentDate = curDate;
        this.classId = classId;
    }

    //Setters
    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setStudentId(Integer studentId) {
        this.studentId = studentId;
    }

    public void setVideoCount(Integer videoCount) {
        this.videoCount = videoCount;
    }

    public void setVideoCountNew(Integer videoCountNew) {
        this.videoCountNew = videoCountNew;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setClassId(Integer classId) { this.classId = classId; }

    //Getters
    public String getCurrentDate() {
        return currentDate;
    }

    public String getStudentName() {
        return studentName;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public Integer getVideoCount() {
        return videoCount;
    }

    public Integer getVideoCountNew() {
        return videoCountNew;
    }

    public Integer getClassId() { return classId; }

}
