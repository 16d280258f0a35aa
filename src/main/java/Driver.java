public final class Driver
{

    public String name = "";
    public int time = 0;    // accumulated prize points
    public int rank = 0;    // league level: 3 = lowest, 1 = highest

    public Driver(String name, int rank)
    {
        this.name = name;
        this.rank = rank;
    }

    /**
     * Despite the name, this adds prize points, which are what sortRanks orders by.
     */
    public final void addTime(int earnings)
    {
        time += earnings;
    }

    /**
     * Resets accumulated points to 0.
     */
    public final void resetTime()
    {
        time = 0;
    }
}
