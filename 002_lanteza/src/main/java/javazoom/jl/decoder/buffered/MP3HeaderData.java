package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
}
