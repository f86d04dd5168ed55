/**
 * Placeholder: the current status reports' data of this kind are not part of this program.
 */
public class KFCsegmentByLocData
{
}
